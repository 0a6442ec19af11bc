package com.jalvivex.vera.domain;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import t7.CompareResult;
import app.recurrence2.BeanIntrospector;
import app.recurrence2.ObjectFactory;

/**
 * Base for reflective domain objects. Properties come from cached getters, and the key is named by
 * getPrimaryKey().
 */
public  abstract class AbstractDomainObject implements PropertyBag {
    private int idx = -1;
    protected CompareResult compareResult;

    private String tableName = null;
    private String title;
    private String text;

    /**
     * Returns this object's single reused CompareResult, so the next compare overwrites it. Only
     * keys present in this object are checked, so extra keys in compareTo are ignored and the test
     * isn't symmetric. This object's null matches compareTo's "", but this object's "" does not
     * match compareTo's null.
     */
    public CompareResult compare(PropertyBag compareTo) {
        //Make sure there is a compareResult
        //compareResult is a Pojo that has a success boolean and a list of error field names
        if (compareResult == null) {
            compareResult = new CompareResult();
        }

        //assume success for these pojos unless we find problems
        compareResult.success = true;

        //make sure the error field list is reset
        compareResult.errorFields = null;

        //grab the properties of both objects for comparison
        HashMap<String, Object> a = (HashMap<String, Object>) getProperties();
        // Both casts assume getProperties() returns a HashMap; any other Map type throws
        // ClassCastException.
        HashMap<String, Object> b = (HashMap<String, Object>) compareTo.getProperties();

        for (String key : a.keySet()) {
            Object aPropertyVal = a.get(key);
            Object bPropertyVal = b.get(key);
            if (aPropertyVal == null && bPropertyVal == null) {
                continue;
            }

            //If propertyA is null but B has a non-empty value
            //this compare fails
            if (aPropertyVal == null && bPropertyVal != null && !bPropertyVal.equals("")) {
                if (compareResult.errorFields == null) {
                    compareResult.errorFields = new ArrayList<String>();
                }

                compareResult.errorFields.add(key);
                compareResult.success = false;
                continue;
            }

            if (aPropertyVal != null && !aPropertyVal.equals(bPropertyVal)) {
                if (compareResult.errorFields == null) {
                    compareResult.errorFields = new ArrayList<String>();
                }

                compareResult.errorFields.add(key);
                compareResult.success = false;

            }
        }

        return compareResult;
    }

    /**
     * Overloads Object.equals rather than overriding it, so collections and hashCode never use
     * this.
     */
    public boolean equals(PropertyBag compareTo) {
        return compare(compareTo).success;
    }

    @Override
    public ArrayList<String> excludeGetFields() {
        ArrayList<String> excludes = new ArrayList<String>();
        excludes.add("properties");
        excludes.add("class");
        excludes.add("primaryKey");
        excludes.add("tableName");
        excludes.add("displayDate");
       
        return excludes;
    }

    @Override
    public ArrayList<String> excludeSetFields() {
        return null;
    }

    @Override
    public  Map<String, Object> getProperties() {
        Class domainClazz = this.getClass();
        //explore the domain object only if its class is not cached yet,
        //before taking the time to reflect.
        if (!BeanIntrospector.isCached(domainClazz)) {
            BeanIntrospector.cacheGetters(this);
        }

        //grab the getters for the class from the cache
        HashMap psvm = BeanIntrospector.getGetters(this);

        Iterator i = psvm.keySet().iterator();

        Map<String, Object> map = new HashMap<String, Object>();

        while (i.hasNext()) {
            String s = (String) i.next();
            Method m = (Method) psvm.get(s);

            try {
                map.put(s, m.invoke(this));
            } catch (Exception e) {

            }
        }

        return map;
    }

   

    public int getIdx() {
        return idx;
    }

    /**
     * Names the idx property. It is -1 on a new object and after initialize().
     */
    public String getPrimaryKey() {
        return "idx";
    }

    public String getTableName() {
        if (tableName == null) {
            // For example, com.jalvivex.vera.domain.SizedLabel gives "SizedLabel". A name with no
            // dot is kept whole because lastIndexOf returns -1.
            tableName = this.getClass().getName();
            tableName = tableName.substring(tableName.lastIndexOf(".") + 1);
                
               
        }

        return tableName;
    }

    public String getText() {
        return text;
    }

    public String getTitle() {
        return title;
    }

    public void initialize() {
        idx = -1;
        text = null;
        title = null;
        compareResult = null;
    }

    @Override
    public PropertyBag clone() {
        PropertyBag co = ObjectFactory.newInstance(getClass().getName());
        HashMap<String, Object> properties = (HashMap<String, Object>) getProperties();
        for (String key : properties.keySet()) {
            BeanIntrospector.setProperty(co, key, properties.get(key));
        }

        return co;
    }
    
    

    public void setIdx(int idx) {
        this.idx = idx;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
