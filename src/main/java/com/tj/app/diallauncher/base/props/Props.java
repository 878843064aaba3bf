/*
 * Base for key/value property holders whose storage is left to subclasses through getProperties,
 * setProperty and getProperty; the constructors and setProperties copy entries in from a map or
 * another holder.
 */
package com.tj.app.diallauncher.base.props;

import com.tj.app.diallauncher.base.common.text.StringMap;

public abstract class Props {
    public Props() {
    }

    public Props(StringMap properties) {
        setProperties(properties);
    }

    public Props(Props base) {
        setProperties(base);
    }

    /**
     * Copies entry by entry through setProperty, so each key passes through the subclass's own
     * storage rule.
     */
    public void setProperties(StringMap properties) {
        for (String key : properties.keySet()) {
            setProperty(key, properties.get(key));
        }
    }

    public void setProperties(Props base) {
        setProperties(base.getProperties());
    }

    public abstract StringMap getProperties();

    public abstract void setProperty(String key, String value);

    public abstract String getProperty(String key);
}
