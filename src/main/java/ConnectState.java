/*
 * Holds connection values in static fields and builds the response bytes for a connect command.
 * setConnectState clears response and then, for command 1, fills it based on state. State 2 gives
 * the network client's serialized state, and state 6 gives a fixed UTF string followed by five
 * bytes. It then makes sure the one ConnectState task exists and sets the engine's commands with
 * string 9, so GameScreen.engine and the string table must be ready before it is called.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public final class ConnectState implements Runnable {
    public static byte phase;
    public static byte[] response;
    public static int state;
    public static byte mode;
    public static NetworkClient network;
    public static byte status;
    public static boolean enabled = true;
    public static byte[] buffer = new byte[4];
    /**
     * The task setConnectState creates on its first call and keeps for later ones.
     */
    public static ConnectState connectTask;
    public final void run() {
    }

    public static GameScreen getScreen() {
        return null;
    }

    /**
     * The limit is inclusive: 49 gives false and 50 gives true.
     */
    public static boolean isAboveLimit(int i) {
        return i >= 50;
    }

    public static void setConnectState(byte cmd) {
        // Because response is cleared first, any command other than 1, or any state other than 2
        // or 6, leaves it null.
        response = null;

        if (cmd == 1) {
            if (state == 2) {
                try {
                    // The exception is only logged, and response stays null when
                    // accumulatePlayTime or serializeState fails.
                    NetworkClient.accumulatePlayTime();
                    response = network.serializeState(true);
                } catch (Exception ex) {
                    GameEngine.logError("setConnectState() error:" + ex);
                }
            }

            if (state == 6) {
                // 构造一段固定的测试数据
                try {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                    dataOutputStream.writeUTF("测试");
                    dataOutputStream.writeByte(10);
                    dataOutputStream.writeByte(20);
                    dataOutputStream.writeByte(21);
                    dataOutputStream.writeByte(25);
                    dataOutputStream.writeByte(33);
                    // DataOutputStream writes straight to the byte stream without buffering, so
                    // toByteArray already holds every byte before close. The bytes are a two-byte
                    // UTF length, the string bytes, then 10, 20, 21, 25 and 33.
                    response = byteArrayOutputStream.toByteArray();
                    dataOutputStream.close();
                } catch (Exception ex) {
                }
            }
        }

        // The task is only created here and is not started; later calls reuse it.
        if (connectTask == null) {
            connectTask = new ConnectState();
        }

        GameScreen.engine.setCommands(null, GameScreen.getString(9));
    }

    static {
        mode = 0;
        status = 0;
    }

    public static final byte[] deltaTable = {-1, 2, -2, 1, 3, -3, -3, 1};
    static {
        byte[] flags = {0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 1,
                1, 1, 1, 1, 1, 1, 0, 0, 1, 1};

        char[] hexDigits = {
                '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
        };
    }
}
