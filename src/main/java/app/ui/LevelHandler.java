/*
 * A Component that defines five boxed Integer levels spaced 100 apart, from 0 to 400; passThrough
 * returns its component argument unchanged.
 */
package app.ui;

import com.fenmenia.awt.Component;

public class LevelHandler extends Component {
    public static final Integer LEVEL_NONE = 0;
    public static final Integer LEVEL_LOW = 100;
    public static final Integer LEVEL_MID = 200;
    public static final Integer LEVEL_HIGH = 300;
    public static final Integer LEVEL_MAX = 400;

    public Component passThrough(Component component, Object arg) {
        return component;
    }

    public void accept(Component consumer) {}

    public void consume(Object component) {}
}
