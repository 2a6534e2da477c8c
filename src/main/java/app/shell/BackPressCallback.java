package app.shell;

import com.garretec.app.MainActivity;

public final class BackPressCallback extends b.u_2 {
    public final MainActivity activity;

    public BackPressCallback(MainActivity mainActivity) {
        super(true);
        this.activity = mainActivity;
    }
}
