/*
 * Registers the app's Glide module so Glide's annotation processor generates the app's Glide API.
 */
package melrorix.sowon.com.melrorix_srs_ocr.Util;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public class FutureStudioAppGlideModule extends AppGlideModule {
}
