/*
 * Groups calendar records into per-account lists and orders those lists for display.
 * groupByAccount puts each CalendarVO under a lowercased "name,account_type=type" key, or under
 * "other" for holiday and contacts owners. orderAccountLists and orderAccountListsPrimary then
 * flatten that map into a list of lists through priority passes that share a usedkeys map, so each
 * key is emitted once. Both orderers skip "other", so groupAccounts returns no list for holiday or
 * contacts calendars. Within a pass, order follows HashMap iteration and is not fixed.
 */
package app.accounts;

import com.jalvivex.vera.domain.CalendarVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class AccountGroups {

    public static List orderAccountLists(HashMap map) {
        List ret = new ArrayList();

        Iterator i = map.keySet().iterator();
        // Marks keys whose list is already in ret, so that later passes skip them.
        HashMap usedkeys = new HashMap();

        while (i.hasNext()) {
            String key = (String) i.next();
            if (key.equals("other")) continue;
            String account_name = key.substring(0, key.indexOf(",account_type="));
            String account_type = key.substring("account_type=".length() + account_name.length() + 1);

            // The comparison is case-sensitive, so it relies on groupByAccount having lowercased
            // both parts.
            if (account_name.contains("@gmail.com") && account_type.equals("com.google")) {
                List acals = (List) map.get(key);
                if (acals != null) {
                    ret.add(acals);
                    usedkeys.put(key, Boolean.TRUE);
                }

            }
        }

        for (String key : (Set<String>) map.keySet()) {
            if (key.equals("other")) continue;
            if (usedkeys.get(key) != null) continue;
            int oi = key.indexOf(",account_type=");
            String part = key.substring(0, oi);
            if (part.contains("@gmail.com")) {
                List acals = (List) map.get(key);
                if (acals != null) {
                    ret.add(acals);
                    usedkeys.put(key, Boolean.TRUE);
                }
                continue;
            }

        }


        for (String key : (Set<String>) map.keySet()) {
            if (key.equals("other")) continue;
            if (usedkeys.get(key) != null) continue;
            int oi = key.indexOf(",account_type=");
            String part = key.substring(0, oi);
            // Takes names with other mail domains, or any other name containing "@".
            if (part.contains("@")) {
                List acals = (List) map.get(key);
                if (acals != null) {
                    ret.add(acals);
                    usedkeys.put(key, Boolean.TRUE);
                }
                continue;
            }
        }


        // This last pass also picks up the " " name used for calendars that have no account name.
        for (String key : (Set<String>) map.keySet()) {
            if (key.equals("other")) continue;
            if (usedkeys.get(key) != null) continue;
            List acals = (List) map.get(key);
            if (acals != null) {
                ret.add(acals);
                usedkeys.put(key, Boolean.TRUE);
            }
        }

        return ret;
    }


    /**
     * Uses the same passes as orderAccountLists, preceded by a pass that puts first the lists
     * whose account name equals primary_account_name, ignoring case. A null primary skips that
     * pass.
     */
    public static List orderAccountListsPrimary(HashMap map, String primary_account_name) {
        List ret = new ArrayList();

        Iterator i = map.keySet().iterator();
        HashMap usedkeys = new HashMap();

        if (primary_account_name != null) {

            String lastacct = null;
            while (i.hasNext()) {
                String key = (String) i.next();
                if (key.equals("other")) continue;
                String account_name = key.substring(0, key.indexOf(",account_type="));
                String account_type = key.substring("account_type=".length() + account_name.length() + 1);

                if (account_name.equalsIgnoreCase(primary_account_name)) {
                    List acals = (List) map.get(key);
                    if (acals != null) {
                        // A Google account replaces what an earlier matching key collected
                        if (account_name.contains("@gmail.com") && account_type.equals("com.google")) {
                            // The result depends on iteration order. If the Google key is met
                            // first, lastacct is null, and later matches are appended after it. If
                            // another match came first, that match is dropped from the front and
                            // only the Google list leads.
                            if (lastacct != null) {
                                // Clearing unmarks the earlier keys, so their lists are
                                // placed again by later passes after the clear.
                                usedkeys.clear();
                                ret.clear();
                            }
                        }
                        ret.add(acals);
                        usedkeys.put(key, Boolean.TRUE);
                        lastacct = key;
                    }
                }
            }
        }

        for (String key : (Set<String>) map.keySet()) {
            if (key.equals("other")) continue;
            // Checks the stored Boolean as well as its presence; only TRUE is ever stored, so this
            // skips exactly the keys already placed.
            if (usedkeys.get(key) != null && ((Boolean) usedkeys.get(key)).booleanValue()) continue;

            String account_name = key.substring(0, key.indexOf(",account_type="));
            String account_type = key.substring("account_type=".length() + account_name.length() + 1);

            if (account_name.contains("@gmail.com") && account_type.equals("com.google")) {
                List acals = (List) map.get(key);
                if (acals != null) {
                    ret.add(acals);
                    usedkeys.put(key, Boolean.TRUE);
                }

            }
        }

        for (String key : (Set<String>) map.keySet()) {
            if (key.equals("other")) continue;
            if (usedkeys.get(key) != null && ((Boolean) usedkeys.get(key)).booleanValue()) continue;
            int oi = key.indexOf(",account_type=");
            String part = key.substring(0, oi);
            if (part.contains("@gmail.com")) {
                List acals = (List) map.get(key);
                if (acals != null) {
                    ret.add(acals);
                    usedkeys.put(key, Boolean.TRUE);
                }
                continue;
            }

        }


        for (String key : (Set<String>) map.keySet()) {
            if (key.equals("other")) continue;
            if (usedkeys.get(key) != null && ((Boolean) usedkeys.get(key)).booleanValue()) continue;
            int oi = key.indexOf(",account_type=");
            String part = key.substring(0, oi);
            if (part.contains("@")) {
                List acals = (List) map.get(key);
                if (acals != null) {
                    ret.add(acals);
                    usedkeys.put(key, Boolean.TRUE);
                }
                continue;
            }
        }


        for (String key : (Set<String>) map.keySet()) {
            if (key.equals("other")) continue;
            if (usedkeys.get(key) != null && ((Boolean) usedkeys.get(key)).booleanValue()) continue;
            List acals = (List) map.get(key);
            if (acals != null) {
                ret.add(acals);
                usedkeys.put(key, Boolean.TRUE);
            }
        }

        return ret;
    }


    /**
     * Returns null for null input. Calendars in the "other" bucket are left out by the ordering
     * step.
     */
    public static List groupAccounts(List owncalendars) {
        if (owncalendars == null)
            return null;


        HashMap groups = groupByAccount(owncalendars);

        List grouplist = orderAccountLists(groups);

        return grouplist;
    }


    public static HashMap groupByAccount(List owncalendars) {
        if (owncalendars == null) return null;
        HashMap ret = new HashMap();
        int count = owncalendars.size();
        // One builder is reused and reset to empty for each calendar.
        StringBuilder keyb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            keyb.setLength(0);
            CalendarVO cvo = (CalendarVO) owncalendars.get(i);
            String owner_account = cvo.getOwnerAccount();
            // Lowercasing makes records from the same account that differ only in letter case
            // share one bucket.
            if (owner_account != null) owner_account = owner_account.toLowerCase();
            String account_type = cvo.getAccountType();
            if (account_type != null) account_type = account_type.toLowerCase();
            String account_name = cvo.getAccountName();
            if (account_name != null) account_name = account_name.toLowerCase();
            List acals = null;
            // Any owner containing "#holiday" or "#contacts" goes into one shared "other" list,
            // whatever its account.
            if (owner_account != null && (owner_account.contains("#holiday") || owner_account.contains("#contacts"))) {
                acals = (List) ret.get("other");
                if (acals == null) {
                    acals = new ArrayList();
                    ret.put("other", acals);
                }
            } else {
                // A null name or type becomes a single space, so the key still holds the separator
                // that the orderers split on.
                if (account_name == null) keyb.append(" ");
                else keyb.append(account_name);
                keyb.append(",account_type=");
                if (account_type == null) keyb.append(" ");
                else keyb.append(account_type);

                String key = keyb.toString();
                acals = (List) ret.get(key);
                if (acals == null) {
                    acals = new ArrayList();
                    ret.put(key, acals);
                }
            }
            acals.add(cvo);
        }

        return ret;
    }
}
