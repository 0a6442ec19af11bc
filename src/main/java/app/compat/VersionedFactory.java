/*
 * Builds a Product that depends on the device API level: the modern product when the level is 34
 * or higher, or unknown, and the inherited legacy product otherwise. The level is read once,
 * reflectively, when the nested holder class first initializes.
 */
package app.compat;

import product.Product;

public class VersionedFactory extends legacy.LegacyFactory {
    private final boolean isSdkAtLeast(int version) {
        Integer level = SdkLevel.sdkInt;
        // A null level counts as new enough, so an unreadable level picks the modern product.
        return (level == null) || (level.intValue() >= version);
    }

    @Override
    public Product create() {
        return isSdkAtLeast(34) ? new modern.ModernProduct() : super.create();
    }

    private static final class SdkLevel {
        public static final SdkLevel INSTANCE = new SdkLevel();
        public static final Integer sdkInt;

        // Reads Build.VERSION.SDK_INT reflectively; stays null when it cannot be read
        static {
            Integer version;
            try {
                Object field = Class.forName("android.os.Build$VERSION")
                        .getField("SDK_INT").get(null);
                version = (Integer) (field instanceof Integer ? field : null);
            } catch (Throwable t) {
                version = null;
            }
            // A value of zero or below is treated as unreadable and stored as null.
            sdkInt = ((version != null) && (version.intValue() > 0)) ? version : null;
        }
    }
}
