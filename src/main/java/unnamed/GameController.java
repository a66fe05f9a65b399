/*
 * Runs the client's online session as a state machine: the static state picks which request
 * runCurrentState sends through jciSession or jciConnection, and the jci callbacks
 * handleNetworkEvent and handleServerPacket change state, store error text, rank and alerts, and
 * signal the canvas with numeric commands. A form arrives as packet 8196 and is kept in response.
 * initBoards turns it into Board objects, and saveBoards later writes those boards back behind the
 * packet's stored payload. Daily puzzles go out from state 9 and come back through
 * parseWorkerMessage into puzzleValues and solutionValues. Most state is static, so every instance
 * shares it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameController {
    private MIDlet midlet;
    private VoyageCanvas canvas;
    public static handson.jci.b jciSession;
    /**
     * Form from packet 8196: guid, title and subtitle at indexes 0 to 2, then one Object[5] per
     * field holding three Integers and two Strings; initBoards reads it.
     */
    private Object[] response = null;
    /**
     * Stream type, id and leading bytes read at the end of packet 8196; saveBoards opens its
     * output with connType and connId and writes payload before the board data.
     */
    int connType;
    int connId;
    byte[] payload;
    private boolean ready = true;
    public static Board[] boards = null;
    public static String title = null;
    public static String subtitle = null;
    public static int boardIndex = 0;
    public static Vector alerts;
    private static Object[] currentAlert = new Object[2];
    public static handson.jci.a jciConnection;
    private static String playerName = "Guest";
    private static String errorMessage = "";
    public static String alertText = "";
    private int listSize;
    public static boolean ignoreError = false;
    private boolean networkErrorPending = false;
    private static boolean blocked = false;
    private static boolean loggedIn = false;
    /**
     * -1 means idle; 0 to 10 each select one request in runCurrentState, and any other value falls
     * to its default branch.
     */
    public static int state = -1;
    /**
     * Saved before most state changes so resume can return to the request that was interrupted by
     * going idle.
     */
    public static int previousState = state;
    private static String infoMessage = null;
    private int width;
    private long score;
    private int rank;
    private boolean started;
    /**
     * Both arrays are nulled when a state 9 request is written and refilled by worker reply 2000,
     * so null means no puzzle has arrived since the last request.
     */
    public int[] solutionValues;
    public int[] puzzleValues;
    /**
     * Packed by parseWorkerMessage from year, month, day and seedY.
     */
    public int puzzleId;
    int seedX;
    int seedY;

    /**
     * Create the controller and its JCI connection.
     */
    public GameController(MIDlet midlet, VoyageCanvas canvas, int width) {
        this.midlet = midlet;
        this.canvas = canvas;
        this.width = width;
        // Both branches build the connection the same way; only the else branch prints to the
        // console.
        if (this.midlet.getAppProperty("JCI-SprintGL-URL") != null) {
            jciConnection = new handson.jci.a(this.midlet, this, this);
        } else {
            System.out.println("new JCI");
            jciConnection = new handson.jci.a(this.midlet, this, this);
        }
    }

    /**
     * Call this method to begin the server session.
     */
    public final void startOnline() {
        // canConnect is false only while blocked is set; then command 40 is shown and no session
        // is created.
        if (!canConnect()) {
            canvas.handleCommand(40, 0, true);
        } else {
            this.started = true;
            canvas.handleCommand(57, 0, true);
            // State 0 is set before the session is created, so the value handed to it and later
            // read by runCurrentState is the login step.
            state = 0;
            jciSession = new handson.jci.b(jciConnection);
            jciSession.a(state);
            jciConnection.b();
        }
    }

    /**
     * Wait up to five seconds while the current connection is busy, then restart the connection.
     * <p> <strong> NOTE: </strong>
     *  Synchronous operation. Blocks the current thread while waiting.
     */
    public static void reconnect() {
        // Cleared so errors from the new attempt are shown rather than absorbed.
        ignoreError = false;
        long start = System.currentTimeMillis();
        // Spins while jciConnection.f() returns true, for at most 5000 ms, then continues whether
        // or not it turned false.
        while (jciConnection.f() && System.currentTimeMillis() - start < 5000L) {
        }
        jciConnection.b();
        jciConnection.a(45000L);
    }

    public final void cancelSession() {
        // Copying state into previousState before going idle lets resume pick up the same request
        // again.
        disconnect();
        previousState = state;
        state = -1;
        canvas.handleCommand(56, 0, true);
    }

    /**
     * Close the connection to the server.
     */
    public static void disconnect() {
        // Set before closing so that an 8192 event arriving afterwards takes the silent branch of
        // handleNetworkEvent.
        ignoreError = true;
        jciConnection.c();
    }

    /**
     * Get the game state variable.
     */
    private static int getState() {
        return state;
    }

    /**
     * Report the most recent information about an error.
     */
    public static String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Formulate the alerts message text from the contents of the <code> alerts </code> vector.
     * @return String containing all (non-empty) alerts.
     */
    public static String buildAlertText() {
        // Each alert is an Object[2]; entries whose second element prints as "0" are skipped but
        // keep their number. For alerts (A,x), (B,0), (C,z) the text is "1.\nA\nx\n\n3.\nC\nz".
        // The separator follows any entry but the last, so when the last is skipped the text ends
        // with a blank line. currentAlert is overwritten on each pass.
        alertText = "";
        if (alerts != null) {
            for (int i = 0; i < alerts.size(); i++) {
                currentAlert = (Object[]) alerts.elementAt(i);
                if (currentAlert[1].toString().compareTo("0") != 0) {
                    alertText = alertText + (i + 1) + ".\n" + currentAlert[0].toString() + "\n" + currentAlert[1].toString();
                    if (i < alerts.size() - 1) {
                        alertText += "\n\n";
                    }
                }
            }
        }
        return alertText;
    }

    /**
     * Get the rank of the score last submitted.
     */
    public final int getRank() {
        return rank;
    }

    private synchronized Object[] getResponse() {
        return this.response;
    }

    /**
     * Get the player name reported by the server. <code> Guest </code> means no name was reported.
     */
    public static String getPlayerName() {
        return playerName;
    }

    /**
     * Get the message of the most recent info event.
     */
    public static String getInfoMessage() {
        return infoMessage;
    }

    /**
     * Report whether the server reported a player name.
     */
    public static boolean isRegistered() {
        return loggedIn;
    }

    /**
     * Callback method to receive network event messages from the jci layer.
     */
    public final void handleNetworkEvent(int jciEvent, int statusCode, String message) {
        switch (jciEvent) {
            // Resets rank to -1 and moves straight to state 4, the same step packet 1793 reaches
            // after storing the rank from jciSession.b().
            case 1539: {
                rank = -1;
                previousState = state;
                state = 4;
                runCurrentState();
                break;
            }
            case 8192: {
                // Status 24 only shows the message; unlike the other error paths here it does not
                // disconnect.
                if (statusCode == 24) {
                    errorMessage = "Too many connections.  Please wait a moment and try again.";
                    canvas.handleCommand(59, 0, false);
                    return;
                }
                // Status 23 while idle is closed without any message.
                if (statusCode == 23 && state == -1) {
                    disconnect();
                    return;
                } else if (!ignoreError) {
                    errorMessage = message;
                    // A failure during the state 0 login step uses command 56; any other state
                    // uses 59.
                    canvas.handleCommand(state == 0 ? 56 : 59, 0, false);
                } else {
                    // The flag is cleared here, but the disconnect below sets it again, so after
                    // this case ignoreError is always true.
                    ignoreError = false;
                }
                disconnect();
                break;
            }
            case 8194: {
                // Closes first and then sets ignoreError, so this case shows command 56 without
                // changing errorMessage.
                jciConnection.c();
                ignoreError = true;
                canvas.handleCommand(56, 0, false);
                break;
            }
            default: {
                // Any other event is shown as command 59, with a text such as "4097:timeout" built
                // from the event number and message.
                canvas.handleCommand(59, 0, false);
                errorMessage = jciEvent + ":" + message;
            }
        }
    }

    /**
     * Handle a stuck network connection.
     */
    public final void handleConnectionLoss() {
        // Acts only on a live connection whose e() check is false; networkErrorPending lets
        // recoverFromNetworkError reconnect later, and status 0 routes the event through the
        // ignoreError test.
        if (jciConnection != null && isConnected() && !jciConnection.e()) {
            jciConnection.c();
            networkErrorPending = true;
            handleNetworkEvent(8192, 0, "Network Error");
        }
    }

    /**
     * Report the connection state.
     */
    public static boolean isConnected() {
        return jciConnection.d();
    }

    private static boolean canConnect() {
        if (!blocked) {
            return true;
        }
        return false;
    }

    public static boolean isAlertsEmpty() {
        return alerts == null || alerts.size() == 0;
    }

    /**
     * Change to the specified state.
     */
    public static void setRequest(int newState) {
        previousState = state;
        state = newState;
    }

    /**
     * Send all boards to the server, reconnecting first if no connection is available.
     */
    public final synchronized void saveBoards() {
        // Boards are keyed by id in a Hashtable, so boards sharing an id keep only the last one,
        // and they are written in the table's enumeration order rather than array order.
        canvas.handleCommand(57, 0, false);
        if (isConnected()) {
            Hashtable ht = new Hashtable();
            Integer key = null;
            for (int i = 0; i < boards.length; ++i) {
                ht.put((key = new Integer(boards[i].id)), boards[i].serialize());
            }
            try {
                DataOutputStream dos = jciConnection.a(connType, connId);
                dos.write(payload);
                // write(int) keeps only the low byte, so the count and each id go out as one byte
                // each; 300 boards would be sent as 44. Each board's serialized string follows as
                // writeUTF.
                dos.write(ht.size());
                Enumeration e = ht.keys();
                while (e.hasMoreElements()) {
                    key = (Integer) e.nextElement();
                    dos.write(key.intValue());
                    dos.writeUTF((String) ht.get(key));
                }
                // State 10 makes runCurrentState call jciConnection.a() for the stream just
                // filled.
                state = 10;
                runCurrentState();
            } catch (Exception ex) {
                errorMessage = "Network Error";
                canvas.handleCommand(59, 0, false);
                return;
            }
        } else {
            // With no connection, state 3 is stored so that the next run of runCurrentState calls
            // saveBoards again.
            state = 3;
            reconnect();
        }
    }

    /**
     * Set the ignoreError flag.
     */
    public static void setIgnoreError(boolean ignore) {
        ignoreError = ignore;
    }

    /**
     * Send the appropriate request to the server based on the current state.
     */
    public final void runCurrentState() {
        // Maps each state to one request; states 2, 3, 6, 7, 9 and 10 also show command 57 first.
        switch (state) {
            case 0: {
                // Takes the first two characters of the current locale name; a name shorter than
                // two characters throws.
                jciSession.a(GameCanvas.localeNames[GameCanvas.localeIndex].substring(0, 2));
                jciSession.e();
                break;
            }
            case 1: {
                jciSession.d();
                break;
            }
            case 2: {
                canvas.handleCommand(57, 0, false);
                jciSession.e();
                break;
            }
            case 3: {
                canvas.handleCommand(57, 0, false);
                this.saveBoards();
                break;
            }
            case 4: {
                jciSession.c(10);
                break;
            }
            case 5: {
                jciSession.a(score);
                break;
            }
            case 6: {
                canvas.handleCommand(57, 0, false);
                jciSession.b(listSize);
                break;
            }
            case 7: {
                canvas.handleCommand(57, 0, false);
                jciSession.f();
                break;
            }
            case 8: {
                jciSession.g();
                break;
            }
            case 9: {
                System.out.println("**JCI_ACTION_GET_DAILYPUZZLE** (" + seedX + "," + seedY + ")");
                canvas.handleCommand(57, 0, false);
                final DataOutputStream dos = jciConnection.a(4, 2067);
                try {
                    // Body is three ints, 1001 then seedX and seedY; the arrays are nulled only
                    // after jciConnection.a() returns, so on an exception the previous puzzle
                    // stays.
                    dos.writeInt(1001);
                    dos.writeInt(seedX);
                    dos.writeInt(seedY);
                    jciConnection.a();
                    puzzleValues = null;
                    solutionValues = null;
                    System.out.println("SendPuzzleRequest ");
                } catch (Exception ex) {
                    System.out.println("SendPuzzleRequest : " + ex);
                }
                break;
            }
            case 10: {
                canvas.handleCommand(57, 0, false);
                jciConnection.a();
                break;
            }
            default: {
                // Idle (-1) and unknown states end here with command 40.
                System.out.println("OUCH " + state);
                canvas.handleCommand(40, 0, false);
            }
        }
    }

    /**
     * Callback for packets from the server.  Mostly, just update values on local screen, but occasionally doing something more.
     * @param jciOperation operation type
     * @param eventStream operation payload
     */
    public final void handleServerPacket(int jciOperation, DataInputStream eventStream) {
        try {
            // Every packet is handed to jciSession before the switch below reads jciSession's
            // fields and methods for it.
            jciSession.a(jciOperation, eventStream);
            switch (jciOperation) {
                case 1792: {
                    canvas.handleCommand(47, 0, true);
                    previousState = state;
                    state = -1;
                    disconnect();
                    break;
                }
                case 1298: {
                    canvas.handleCommand(51, 0, true);
                    previousState = state;
                    state = -1;
                    break;
                }
                case 2: {
                    // jciSession.i of 0 gives "Network Error", any other value "Timed out".
                    if (jciSession.i == 0) {
                        errorMessage = "Network Error";
                    } else {
                        errorMessage = "Timed out";
                    }
                    canvas.handleCommand(59, 0, false);
                    break;
                }
                case 1282: {
                    // Issues whatever request the current state selects, so a state stored while
                    // disconnected is carried out here.
                    runCurrentState();
                    break;
                }
                case 1285: {
                    break;
                }
                case 1291: {
                    canvas.handleCommand(50, 0, false);
                    previousState = state;
                    state = -1;
                    break;
                }
                case 1284: {
                    // A non-empty name from jciSession.a() marks the player registered and
                    // replaces "Guest"; an empty or null name leaves playerName unchanged and
                    // shows command 53.
                    if (jciSession.a() != null && !jciSession.a().equals("")) {
                        loggedIn = true;
                        playerName = jciSession.a();
                        canvas.handleCommand(56, 0, false);
                    } else {
                        loggedIn = false;
                        canvas.handleCommand(53, 0, false);
                    }
                    // Disconnects only if the connection is still up.
                    if (jciConnection.d()) {
                        disconnect();
                    }
                    break;
                }
                case 1793: {
                    rank = jciSession.b();
                    previousState = state;
                    state = 4;
                    runCurrentState();
                    break;
                }
                case 1795: {
                    alerts = jciSession.c();
                    canvas.dispatchCommand(27, 0);
                    previousState = state;
                    state = -1;
                    disconnect();
                    break;
                }
                case 8197: {
                    break;
                }
                case 8196: {
                    previousState = state;
                    state = -1;
                    // Layout: three UTF strings, an unsigned byte field count, per field three
                    // unsigned bytes and two UTF strings, then a byte connType, a short payload
                    // length, a short connId and the payload bytes. These locals shadow the static
                    // title and subtitle, which initBoards sets later.
                    final String guid = eventStream.readUTF();
                    final String title = eventStream.readUTF();
                    final String subtitle = eventStream.readUTF();
                    final int size = eventStream.read();
                    this.response = new Object[size + 3];
                    this.response[0] = guid;
                    this.response[1] = title;
                    this.response[2] = subtitle;
                    for (int k = 0; k < size; ++k) {
                        final Object[] field = new Object[5];
                        field[0] = new Integer(eventStream.read());
                        field[1] = new Integer(eventStream.read());
                        field[2] = new Integer(eventStream.read());
                        field[3] = eventStream.readUTF();
                        field[4] = eventStream.readUTF();
                        this.response[k + 3] = field;
                    }
                    connType = eventStream.read();
                    final short payloadLength = eventStream.readShort();
                    connId = eventStream.readShort();
                    // A negative length throws here and ends in the outer catch as "Error:
                    // type=8196".
                    payload = new byte[payloadLength];
                    eventStream.read(payload);
                    canvas.handleCommand(62, 0, true);
                    disconnect();
                    break;
                }
                case 8198: {
                    // One byte is skipped before the UTF error text.
                    eventStream.read();
                    errorMessage = eventStream.readUTF();
                    disconnect();
                    canvas.handleCommand(55, 0, true);
                    break;
                }
                case 2320: {
                    parseWorkerMessage(eventStream);
                    break;
                }
                default: {
                    errorMessage = "Error: type=" + jciOperation;
                    canvas.handleCommand(59, 0, false);
                    disconnect();
                    break;
                }
            }
        } catch (Exception ex) {
            // Any exception, such as reading past the end of a short packet, is reported with the
            // packet type and closes the connection.
            errorMessage = "Error: type=" + jciOperation;
            canvas.handleCommand(59, 0, false);
            disconnect();
            return;
        }
    }

    /**
     * Callback for info events. Stores the message of the event with class 1 and id 1.
     */
    public final void onInfoEvent(int infoClass, int eventId, String message) {
        if (infoClass == 1 && eventId == 1) {
            infoMessage = message;
        }
    }

    /**
     * Reconnect after a connection loss detected by <code> handleConnectionLoss </code>.
     */
    public final void recoverFromNetworkError() {
        // Set only by handleConnectionLoss; the flag is cleared even when state is idle and no
        // reconnect happens.
        if (networkErrorPending) {
            if (getState() != -1) {
                setIgnoreError(false);
                reconnect();
            }
            networkErrorPending = false;
        }
    }

    /**
     * Resume network operation.
     */
    public final void resume() {
        canvas.handleCommand(57, 0, false);
        // Coming back from idle restores the state that was active before it.
        if (state == -1) {
            state = previousState;
        }
        if (isConnected()) {
            runCurrentState();
        } else {
            reconnect();
        }
    }

    /**
     * Send the length of the high score lists to the server.
     */
    public final void setListSize(int newSize) {
        canvas.handleCommand(57, 0, false);
        listSize = newSize;
        // State 6 is set before the connection check so runCurrentState issues the list size
        // request either now or on its next run.
        setRequest(6);
        if (!isConnected()) {
            reconnect();
        } else {
            runCurrentState();
        }
    }

    /**
     * Determines if the form has more than one field.
     */
    public static boolean hasMultipleFields() {
        return boards.length > 1;
    }

    /**
     * Pass a key press to the current field.
     * @param keyCode the key code pressed
     */
    public static void typeKey(int keyCode) {
        boards[boardIndex].typeKey(keyCode);
    }

    public static void setCursorVisible(boolean value) {
        boards[boardIndex].setSelected(value);
    }

    /**
     * Rotate to the next board with wraparound.
     */
    public static void nextBoard() {
        // With 3 boards, index 2 becomes 3 % 3 = 0.
        boardIndex = ++boardIndex % boards.length;
    }

    /**
     * Rotate to the previous board with wraparound.
     */
    public static void previousBoard() {
        // Java's remainder keeps the dividend's sign, so from index 0 this gives -1 % n = -1,
        // which is reset to the last board.
        boardIndex = --boardIndex % boards.length;
        if (boardIndex < 0) {
            boardIndex = boards.length - 1;
        }
    }

    public static void deleteChar() {
        boards[boardIndex].deleteChar();
    }

    public static String getFormTitle() {
        return title;
    }

    public static int getBoardCount() {
        return boards.length;
    }

    public static int drawBoard(Graphics g, int idx, int x, int y) {
        return boards[idx].draw(g, x, y);
    }

    public static String getFormFooter() {
        return subtitle;
    }

    /**
     * Initialize the boards and assign appropriate styles.
     */
    public final void initBoards() {
        // Needs response from packet 8196; with no fields boards is empty and boards[0] throws.
        // Each board gets 80 percent of width, 192 for a width of 240.
        final Object[] response = this.getResponse();
        boards = new Board[response.length - 3];
        title = (String) response[1];
        subtitle = (String) response[2];
        Object[] field = null;
        for (int i = 3; i < response.length; ++i) {
            field = (Object[]) response[i];
            boards[i - 3] = new Board(canvas.getSmallFont(), (Integer) field[0], (Integer) field[1], (Integer) field[2], (String) field[3], (String) field[4], this.width * 8 / 10, 11842740, 16777215, 0, 16777215);
        }
        boardIndex = 0;
        boards[0].setSelected(true);
    }

    public static void setOffset(int i) {
        jciSession.a(i);
    }

    public final boolean isCancelable() {
        return started;
    }

    public final void setStarted(boolean b) {
        started = b;
    }

    public final long getScore() {
        return score;
    }

    public final void setScore(int newScore) {
        score = newScore;
    }

    public final synchronized void requestDailyPuzzle(final int x, final int y) {
        canvas.handleCommand(57, 0, false);
        // Seeds are stored before the state so that a later runCurrentState in state 9 writes
        // these values.
        seedY = y;
        seedX = x;
        setRequest(9);
        if (!isConnected()) {
            reconnect();
            return;
        }
        runCurrentState();
    }

    private synchronized void parseWorkerMessage(DataInputStream eventStream) {
        try {
            // Worker 2000 carries a puzzle and 1000 a server error; any other id is only logged,
            // and every path ends in disconnect.
            final int workerId = eventStream.readInt();
            switch (workerId) {
                case 2000: {
                    final String gameName = eventStream.readUTF();
                    eventStream.readUTF();
                    eventStream.readUTF();
                    final int day = eventStream.readInt();
                    // idx points just past the "+" of "+20", so the four characters from idx are
                    // the year and everything after the following separator is the month; without
                    // "+20" indexOf gives -1 and idx is 0.
                    final int idx = gameName.indexOf("+20") + 1;
                    final int year = Integer.parseInt(gameName.substring(idx, idx + 4));
                    final int month = Integer.parseInt(gameName.substring(idx + 5));
                    seedX = eventStream.readInt();
                    seedY = eventStream.readInt();
                    // From bit 0: seedY in bits 0 to 1, day in 2 to 6, month in 7 to 10, year from
                    // 11; month 3, day 5, seedY 1 gives 384 + 20 + 1 = 405 plus year << 11. Values
                    // wider than these ranges overlap their neighbours.
                    puzzleId = year << 11 | month << 7 | day << 2 | seedY;
                    final int width = eventStream.readInt();
                    final int height = eventStream.readInt();
                    // Each cell needs two 4-byte ints, one for the puzzle and one for the
                    // solution, so width*height*8 must fit in the bytes available; the long
                    // product keeps large sizes from overflowing.
                    if (width < 0 || height < 0 || (long) width * height * 8L > eventStream.available()) {
                        throw new IOException("Invalid puzzle size");
                    }
                    final int cellCount = width * height;
                    puzzleValues = new int[cellCount];
                    for (int i = 0; i < cellCount; ++i) {
                        // The cast keeps the low byte as a signed value, so 200 is stored as -56.
                        puzzleValues[i] = (byte) eventStream.readInt();
                    }
                    solutionValues = new int[cellCount];
                    for (int i = 0; i < cellCount; ++i) {
                        solutionValues[i] = (byte) eventStream.readInt();
                    }
                    canvas.handleCommand(61, 0, true);
                    break;
                }
                case 1000: {
                    final int errorCode = eventStream.readInt();
                    System.out.println("\n\n**SERVER_ERROR** workerMessage(" + errorCode + ")");
                    canvas.handleCommand(59, 0, true);
                    break;
                }
                default: {
                    System.out.println("**UNKNOWN** workerMessage(" + eventStream.toString() + ")");
                    break;
                }
            }
        } catch (Exception ex) {
            errorMessage = "Error: type=2320";
            canvas.handleCommand(59, 0, true);
        }
        // Runs after every worker message, including errors and unknown ids.
        disconnect();
    }

    public final boolean getReady() {
        return ready;
    }

    public final void setReady(final boolean _ready) {
        this.ready = _ready;
    }

    static {
        // Repeats the field initialisers, so loading the class leaves the same starting values;
        // the two Hashtables are created and dropped.
        new Hashtable();
        new Hashtable();
        GameController.boards = null;
        GameController.title = null;
        GameController.subtitle = null;
        GameController.boardIndex = 0;
        GameController.currentAlert = new Object[2];
        GameController.playerName = "Guest";
        GameController.errorMessage = "";
        GameController.alertText = "";
        GameController.ignoreError = false;
        GameController.blocked = false;
        GameController.loggedIn = false;
        GameController.state = -1;
        GameController.previousState = GameController.state;
        GameController.infoMessage = null;
    }
}
