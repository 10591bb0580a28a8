/*
 * Static registry that maps integer ids to data objects so callers can refer to them by number. It
 * also passes app pause and resume on to every registered object.
 */
package com.veltetor;

import java.util.HashMap;
import java.util.Iterator;

public class ObjectArray {

    public static void init()
    {
    	ms_map = new HashMap<Integer, BaseData>();
		// Ids start at 1, grow by one per add and are never reused. After add, add and remove(1),
		// the next add still returns 3; 0 stays free as a no-object value.
		ms_count = 1; // 0 is reserved
    }
    
    public static int add(BaseData obj)
    {
    	ms_map.put(ms_count, obj);
    	
    	++ms_count;
    	return ms_count - 1;
    }
    
    public static BaseData remove(int i)
    {
    	BaseData obj = ms_map.remove(i);
    	
    	if (obj == null) {
    		JniBridge.ERROR("ObjectArray: failed to remove data id " + i);
    	}
    	
    	return obj;
    }
    
    public static BaseData get(int i)
    {
    	if (i == 0) {
    		JniBridge.ERROR("ObjectArray: tried to get object index 0");
    		return null;
    	}
    	    	    	
    	return ms_map.get(i);
    }

	public static void onAppResume() {
		Iterator<BaseData> it = ms_map.values().iterator();
		while (it.hasNext())
			it.next().onAppResume();
	}

	public static void onAppPause() {
		Iterator<BaseData> it = ms_map.values().iterator();
		while (it.hasNext())
			it.next().onAppPause();
	}
	
    private static int ms_count;
    private static HashMap<Integer, BaseData> ms_map;
}
