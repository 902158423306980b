package cn.calrirex.ttsdoctor;

/** 手写的 R，只声明本工程代码用到的资源 ID。 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 0x7f040006;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0b0000;    // FileProvider 路径映射
    }
}
