/*
 * Contract for objects that expose their properties as a name-keyed map.
 */
package com.jalvivex.vera.domain;

import java.util.ArrayList;
import java.util.Map;

public interface PropertyBag {

	ArrayList excludeGetFields();

	ArrayList excludeSetFields();

	Map getProperties();

}
