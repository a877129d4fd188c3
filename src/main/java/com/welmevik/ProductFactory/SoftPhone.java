/*
 * Base product profile in which subclasses supply the domain, the IP and the initialization
 * setters. The defaults report a STANDARD login type, an unknown name and not initialized, with a
 * login screen, data use and a sign-out button but no configuration menu.
 */
package com.welmevik.ProductFactory;

abstract public class SoftPhone {
    Boolean mState;

    public String getLoginType() {
        return "STANDARD";
    }

    public String productName(){
        return "unknown";
    };
    public abstract String productDomain();
    public abstract String productIP();
    public abstract void setProductIP(String configIP);
    public boolean isProductInitialized() { return false; };
    public abstract void setProductInitialized(Boolean productInitialized);

    public boolean hasLoginScreen(){return true;}
    public boolean dataAllowed(){return true;}
    public boolean hasSignOutBtn(){return true;}
    public boolean hasConfigurationMenu(){return false;}
}
