/*
 * Groups the enums shared by the ad views. They cover contents events, play and download states,
 * and the triggers sent to DravibexEventListener. They also hold engine file names with expected
 * sizes, ad types with layout names, menu states, and button positions.
 */
package app.dravibex;

public final class TriDTypes {
    public static enum ContentsEvent {
        CLICKED,
        CLOSED,
        CLEARED, FORCED_CLOSE
    }

    //인터스티셜 광고 플레이 상태
    public static enum PlayState {
        STARTED, FINISHED, TERMINATED
    }

    //이벤트 트리거
    public static enum TriggerEvent {
        // 오픈
        LOADING_REQUEST("1"), LOADING_COMPLETE("2"),
        // 컨텐츠
        PLAY_REQUEST("3"), PLAY_COMPLETE("4"), REPLAY("5"),
        // 강제종료
        FORCE_CLOSE_NO_ENGINE("6"), FORCE_CLOSE_CONTENTS_ERROR("7"), CONTENTS_CLOSE("8"), FORCE_CLOSE_ENGINE_ERROR("9"), CONTENTS_EXPAND_START("10"), CONTENTS_EXPAND_COMPLETE("11"), CONTENTS_ACTION(""),
        // 기타
        CLOSE_BUTTON("0"), ERROR_DLL_1("1"), ERROR_DLL_2("2"), ERROR_DLL_3("3"), ERROR_DLL_4("4"), ERROR_DLL_9("9"), ERROR_UNSUPPORTED_OPENGL("20"),
        /**
         * Values repeat across groups, so a trigger is identified by its constant, not its value:
         * LOADING_REQUEST, ERROR_DLL_1 and GYRO_START all carry "1".
         */
        GYRO_START("1"), GYRO_STOP("2"), MIC_START("3"), MIC_STOP("4"), GYRO_ERROR("5"), MIC_ERROR("6"), VR_START("7"), VR_STOP("8"), VR_ERROR("9");;

        /**
         * code is never assigned in this enum, so getCode returns 0 for every constant.
         */
        private int code;
        private String value;

        private TriggerEvent(String value) {
            this.value = value;
        }

        public final int getCode() {
            return code;
        }

        public final String getValue() {
            return value;
        }

        /**
         * Each enum constant is a single shared instance, so a value set here stays on that
         * constant for every later reader.
         */
        public final void setValue(String value) {
            this.value = value;
        }
    }

    //데이타 다운로드 상태
    public static enum DownloadState {
        SUCCESS, ERROR, EXIST_FILE, DOWNLOADING
    }

    //엔진 파일정보
    public static enum EngineFile {
        SO_32("libtridadrra1127.so", 3105660),
        SO_64("libtridadrra1127_64.so", 5776040),
        LUA_COMMON("_TriDCommon.lua", 357013),
        LUA_DYNAMIC("_TriDDynamicData.lua", 2201),
        LUA_STARTUP("_TriDStartup.lua", 555),
        LUA_JSON("json.lua", 18296);

        private final String fileName;
        private final long size;

        private EngineFile(String fileName, long size) {
            this.fileName = fileName;
            this.size = size;
        }

        public final String getFileName() {
            return fileName;
        }

        public final long getSize() {
            return size;
        }


        /**
         * Names must match exactly, case included, and an unknown name gives 0.
         */
        public static long sizeOf(String fileName) {
            long size = 0;
            for (EngineFile f : EngineFile.values()) {
                if (f.getFileName().equals(fileName)) {
                    size = f.getSize();
                }
            }
            return size;
        }

        /**
         * True only when a name matches exactly, case included.
         */
        public static boolean exists(String fileName) {
            boolean exist = false;
            for (EngineFile f : EngineFile.values()) {
                if (f.getFileName().equals(fileName)) {
                    exist = true;
                    break;
                }
            }
            return exist;
        }
    }

    //광고 타입
    public static enum AdType {
        /**
         * Several types share "FULL"; DravibexView.applyLayout treats every layout other than ICON,
         * BANNER and VIRTUAL as full screen.
         */
        ICON("ICON"), BANNER("BANNER"), INTERSTITIAL("FULL"), INTRO("FULL"), HOME_SECTION("FULL"), VIRTUAL("VIRTUAL"),LOADING("FULL"),INTERSTITIAL_OLD("FULL");

        private String layout;

        private AdType(String l) {
            this.layout = l;
        }

        public final String getLayout() {
            return layout;
        }
    }

    public static enum Side {
        LEFT, RIGHT
    }

    /**
     * DravibexView reads these as follows. ALL shows every button the ad type allows, CLOSE_ONLY
     * only close, CLOSE_EXCEPT all but close, and DISABLE none.
     */
    public static enum DravibexMenuState {
        ALL, CLOSE_ONLY, CLOSE_EXCEPT, DISABLE
    }

    public static enum ButtonPosition {
        /**
         * DEFAULT and BOTTOM_RIGHT share the code BR.
         */
        DEFAULT("BR"),
        TOP_LEFT("TL"), TOP_CENTER("TC"), TOP_RIGHT("TR"),
        MIDDLE_LEFT("ML"), MIDDLE_CENTER("MC"), MIDDLE_RIGHT("MR"),
        BOTTOM_LEFT("BL"), BOTTOM_CENTER("BC"), BOTTOM_RIGHT("BR");

        private String code;

        private ButtonPosition(String code) {
            this.code = code;
        }

        public final String getCode() {
            return code;
        }
    }
}
