/*
 * Plain holder that pairs an app's display label with its package name; both fields stay null
 * until their setters are called.
 */
package de.garlevik.www.haussteuerung;

class Applications {
    private String labelName;
    private String packageName;


    String getLabelName() {
        return labelName;
    }

    void setLabelName(String labelName) {
        this.labelName = labelName;
    }

    public String getPackageName() {
        return packageName;
    }

    void setPackageName(String packageName) {
        this.packageName = packageName;
    }

}
