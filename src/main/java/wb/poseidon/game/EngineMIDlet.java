package wb.poseidon.game;

import javax.microedition.midlet.MIDlet;

public final class EngineMIDlet extends MIDlet {
    public static EngineMIDlet instance;
    public boolean delegate;

    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void terminate() {
    }
}
