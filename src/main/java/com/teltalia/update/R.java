package com.teltalia.update;

/**
 * 在线更新模块资源类。
 * <p>
 * 此类是一个空壳，不包含任何资源 ID。
 */
public final class R {
    private R() {}
}
