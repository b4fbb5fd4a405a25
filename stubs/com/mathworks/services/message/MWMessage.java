// Stand-in for the host application's com.mathworks.services.message package: a typed message
// carrying named values. put/get and add.../findData read and write the same store.
package com.mathworks.services.message;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MWMessage {
    private final int fType;
    private final Map<String, Object> fData = Collections.synchronizedMap(new HashMap<String, Object>());

    public MWMessage(int type) {
        fType = type;
    }

    public int getType() {
        return fType;
    }

    public void put(String key, Object value) {
        fData.put(key, value);
    }

    public Object get(String key) {
        return fData.get(key);
    }

    public void addInteger(String key, int value) {
        put(key, value);
    }

    public void addObject(String key, Object value) {
        put(key, value);
    }

    public Object findData(String key) {
        return get(key);
    }
}
