package collection;

import java.util.HashMap;

public final class LookupMap extends HashMap<String, Object> {
}
