package com.brivivik.shudu;

/**
 * 自动生成的构建配置类。
 * <p>
 * 本文件由构建系统（Android Gradle Plugin）在编译时自动生成，
 * 包含构建类型、版本信息及构建参数等常量。
 * <p>
 * 切勿手动修改此文件，任何改动都会在下次构建时被覆盖。
 */
public final class BuildConfig {
  /** 标识当前是否为调试构建 */
  public static final boolean DEBUG = false;
  /** 应用的包名 */
  public static final String APPLICATION_ID = "com.brivivik.shudu";
  /** 构建类型（例如：debug、release） */
  public static final String BUILD_TYPE = "release";
  /** 版本名称 */
  public static final String VERSION_NAME = "1.0";
  /** 版本代码 */
  public static final int VERSION_CODE = 2;
  /** 在线更新服务的接口地址 */
  public static final String UPDATE_BASE_URL = "https://update.example/shudu/android";
}
