/*
 * Maps a product type string to a new SoftPhone subclass, which is either stored as the shared
 * current product or just returned.
 */
package com.welmevik.ProductFactory;

import android.content.Context;

public class SoftPhoneFactory {

    /**
     * Static, so the chosen product is shared by every caller of getInstance().
     */
    static SoftPhone currentProduct;
    private static SoftPhoneFactory instance = null;

    public static SoftPhoneFactory getInstance() {
        if(instance == null) {
            instance = new SoftPhoneFactory();
        }
        return instance;
    }

    private SoftPhoneFactory(){

    }
    public SoftPhone getCurrentProduct() {
        return currentProduct;
    }

    /**
     * Matching ignores case, so "sandals" picks SandalsPhone. An unknown type stores null and
     * replaces any earlier product, and a null type throws NullPointerException.
     */
    public void setCurrentProduct(String type, Context context) {
        SoftPhone product = null;
        if (type.equalsIgnoreCase("Sandals")){
            product = new SandalsPhone();
        }
        if (type.equalsIgnoreCase("MySoftphone")) {
            product = new GenericPhone(context);
        }
        if (type.equalsIgnoreCase("DralaLin")) {
            product = new BrandedPhone(context);
        }
        currentProduct = product;
    }

    /**
     * Uses the same mapping as setCurrentProduct but returns a fresh instance and leaves the
     * current product unchanged.
     */
    public SoftPhone getSoftPhone(String type, Context context) {
        SoftPhone product = null;
        if (type.equalsIgnoreCase("Sandals")){
            product = new SandalsPhone();
        }
        if (type.equalsIgnoreCase("MySoftphone"))
            product =  new GenericPhone(context);
        if (type.equalsIgnoreCase("DralaLin"))
            product =  new BrandedPhone(context);

        return product;
    }

}
