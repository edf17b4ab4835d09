/*
 * Holds integer IDs in four nested holder classes; each class's IDs count up from its own base, as
 * IdsTwo's 0x7f020000 and 0x7f020001 show.
 */
package app.res;

public final class ResourceIds {
    /**
     * Private constructors here and in each nested class stop these static holders from being
     * instantiated.
     */
    private ResourceIds() {}

    public static final class IdsOne {
        public static int firstId = 0x7f010000;

        private IdsOne() {}
    }
    public static final class IdsTwo {
        public static int firstId = 0x7f020000;
        public static int secondId = 0x7f020001;

        private IdsTwo() {}
    }
    public static final class IdsThree {
        public static int firstId = 0x7f030000;

        private IdsThree() {}
    }
    public static final class IdsFour {
        public static int firstId = 0x7f040000;

        private IdsFour() {}
    }

}
