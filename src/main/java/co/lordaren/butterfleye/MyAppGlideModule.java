package co.lordaren.butterfleye;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/* Application Glide module, lets Glide's annotation processor generate the app's Glide API. */
@SuppressWarnings("unused")
@GlideModule
public final class MyAppGlideModule extends AppGlideModule {}
