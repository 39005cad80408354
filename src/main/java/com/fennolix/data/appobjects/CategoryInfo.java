/*
 * Category record that encrypts its name before saving and decrypts it after loading while the
 * device-encryption policy is on. It also builds a Paint and a Drawable from CatColor on first use
 * and caches them.
 */
package com.fennolix.data.appobjects;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;

import com.fennolix.data.dataobjects.ND_CategoryInfoData;
import com.fennolix.libraries.data.DBBase;

public class CategoryInfo extends ND_CategoryInfoData {

    @Override
    public DBBase newInstance() {
        return new CategoryInfo();
    }

    public Paint CatPaint = null;

    @Override
    public boolean afterLoad() {
        boolean bload = super.afterLoad();

        // Decrypting after the superclass load step leaves CatName in plain text for callers.
        if (PolicyManager.polDeviceEncryptionRequired())
                CatName = SecurityConfig.decrypt(CatName);

        return bload;
    }

    // The encrypted name produced by the last beforeSave, so a repeated save keeps it as is.
    private String mEncryptedName = null;

    @Override
    public boolean beforeSave() {
        boolean bload = super.beforeSave();

        if (PolicyManager.polDeviceEncryptionRequired()
                && !(CatName != null && CatName.equals(mEncryptedName))) {
            CatName = SecurityConfig.encrypt(CatName);
            mEncryptedName = CatName;
        }

        return bload;
    }

    /**
     * The Paint is created once and cached, so later changes to CatColor are not reflected in it.
     * An alpha of 96 out of 255 gives about 38% opacity.
     */
    public Paint getCategoryPaintCalendar() {
        if (CatPaint != null)
            return CatPaint;
        else {
            CatPaint = new Paint();
            CatPaint.setColor(CatColor);
            CatPaint.setAlpha(96);
            return CatPaint;
        }
    }

    public Drawable mGradient = null;
    /**
     * Cached the same way as the Paint: built once from CatColor and then reused.
     */
    public Drawable getGradient() {
        if (mGradient != null)
            return  mGradient;
        else {
            mGradient = new PaintDrawable(CatColor);
            return  mGradient;
        }
    }
    public boolean bChosen = false;
}
