/*
 * Declares the native training and evaluation entry points and tries to load their library once,
 * on first use of the object.
 */
package com.calneno.optimize

/** 训练方 JNI 声明；本地库加载失败时 isAvailable 为 false。 */
object FsrsNative {
    @Volatile var isAvailable = false
        private set
    init {
        // Any Throwable, including link errors, leaves isAvailable false.
        isAvailable = try { System.loadLibrary("fsrsjni"); true } catch (e: Throwable) { false }
    }
    external fun nativeTrain(reviews: FloatArray, bounds: IntArray, init: FloatArray, cfg: IntArray): FloatArray
    external fun nativeEvaluate(reviews: FloatArray, bounds: IntArray, params: FloatArray): FloatArray
}
