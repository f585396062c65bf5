/*
 * Single access point for the platform's common temp file cache; each call asks the factory again.
 */
package kd.fi.frm.common.cache.gl;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;

/**
 * 平台缓存的取用入口
 */
public class CacheHelper {

    /** 临时文件缓存（导出文件存放处） */
    public static TempFileCache getTempFileCache() {
        return CacheFactory.getCommonCacheFactory().getTempFileCache();
    }
}
