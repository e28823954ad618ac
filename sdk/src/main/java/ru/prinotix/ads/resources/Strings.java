/*
 * Supplies each SDK text shown to users, with every constant pairing a string resource name with
 * Russian and English fallbacks. getString first looks for a string resource of that name in the
 * host app, then falls back by the device's default language.
 */
package ru.prinotix.ads.resources;

import android.content.Context;

import java.util.Locale;

/**
 * This enum holds all application texts. You may locale any texts via defining
 * appropriate string resources in your application.
 */
public enum Strings {

    /**
     * SKIP_AFTER and CLOSE_AFTER carry a %s placeholder, so callers format the returned text
     * themselves.
     */
    SKIP("prinotix_skip", "Пропустить", "Skip"),
    SKIP_AFTER("prinotix_skip_after", "Пропустить через %s", "Skip after %s"),
    AD("prinotix_ad", "Реклама", "Ad"),
    DOWNLOAD_IMAGE_PROMT("prinotix_download_image_promt", "Сохранить это изображение в Вашу галлерею?", "Save this image to your photos?"),
    DOWNLOAD_IMAGE_SAVE("prinotix_download_image_yes", "Сохранить", "Save Image"),
    DOWNLOAD_IMAGE_CANCEL("prinotix_download_image_no", "Отмена", "Cancel"),
    DOWNLOAD_STARTED("prinotix_download_started", "Изображение загружается...", "Loading image..."),
    DOWNLOAD_FINISHED("prinotix_download_finished", "Изображение сохранено", "Image saved"),
    DOWNLOAD_FAILED("prinotix_download_failed", "Ошибка загрузки изображения", "Failed to save image"),
    CLOSE_AFTER("prinotix_close_after", "Переход через %s секунд", "Closing in %s seconds");

    private final String stringId;
    private final String defaultRus;
    private final String defaultEn;

    private Strings(String stringId, String defaultRus, String defaultEn) {
        this.stringId = stringId;
        this.defaultRus = defaultRus;
        this.defaultEn = defaultEn;
    }

    /**
     * getIdentifier returns 0 when the app's package has no string resource by that name, and the
     * resulting null tells getString to fall back.
     */
    private String getStringById(Context context) {
        int resId = context.getResources().getIdentifier(stringId, "string", context.getPackageName());
        if (resId == 0)
            return null;
        else
            return context.getString(resId);

    }

    public String getString(Context context) {
        String userDefinedString = getStringById(context);
        if (userDefinedString != null)
            return userDefinedString;
        // Only the language "ru" picks the Russian text; any other, for example "de" or "uk", gets
        // English.
        String lang = Locale.getDefault().getLanguage(); 
        if (lang.equalsIgnoreCase("ru"))
            return defaultRus;
        else
            return defaultEn;
    }


}
