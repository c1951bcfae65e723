package com.brivivik.shudu;

/**
 * 数独游戏资源类。
 * <p>
 * 统一管理应用内所有的资源（资源 ID）。
 */
public final class R {
    private R() {}

    /**
     * 颜色资源。
     */
    public static final class color {
        public static int theater = 0x7f020006;
        private color() {}
    }

    /**
     * 可绘制资源。
     */
    public static final class drawable {
        /** 启动图标前景层 */
        public static int ic_launcher_foreground = 0x7f040006;
        private drawable() {}
    }

    /**
     * Mipmap 图标资源。
     */
    public static final class mipmap {
        /** 启动图标 */
        public static int ic_launcher = 0x7f080000;
        /** 圆形启动图标 */
        public static int ic_launcher_round = 0x7f080001;
        private mipmap() {}
    }

    /**
     * 原始资源文件。
     */
    public static final class raw {
        /** 主题文件 */
        public static int shudu_theme = 0x7f090000;
        private raw() {}
    }

    /**
     * 字符串资源。
     */
    public static final class string {
        /** 应用名称 */
        public static int app_name = 0x7f0a0001;
        private string() {}
    }

    /**
     * 样式资源。
     */
    public static final class style {
        /** 应用主题 */
        public static int Theme_Shudu = 0x7f0b000a;
        private style() {}
    }

    /**
     * XML 配置文件资源。
     */
    public static final class xml {
        /** 文件路径配置 */
        public static int file_paths = 0x7f0d0000;
        private xml() {}
    }
}
