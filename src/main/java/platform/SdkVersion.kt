package platform

object SdkVersion {
    /** The Android API level, or null when not running on Android. */
    @JvmField
    val value: Int? = runCatching { Class.forName("android.os.Build\$VERSION").getField("SDK_INT").get(null) as? Int }
        .getOrNull()
}
