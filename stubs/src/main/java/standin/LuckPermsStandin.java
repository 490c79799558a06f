/*
 * Stand-in for the LuckPerms plugin, not the plugin itself: it answers, from
 * plugins/LuckPerms/standin.yml, only the API methods that LuckPermsBridge calls; any other
 * method throws. Users are matched by the offline-mode UUID of their name; getPrefix and
 * getSuffix answer the entry of highest priority, getPrefixes and getSuffixes all, highest first.
 */
package standin;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Function;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

final class LuckPermsStandin {
    private LuckPermsStandin() {}

    static LuckPerms create(File file) {
        YamlConfiguration c = YamlConfiguration.loadConfiguration(file);
        Map<UUID, String> groups = new HashMap<>(); // Spieler -> Primaergruppe
        ConfigurationSection users = c.getConfigurationSection("users");
        if (users != null) for (String name : users.getKeys(false)) groups.put(Server.uuid(name), users.getString(name));
        // A user gets meta only from their primary group's entries, with no inheritance from other
        // groups, unlike LuckPerms, which merges everything inherited.
        UserManager userManager = proxy(UserManager.class, Map.of("getUser", a -> user(c, groups.get(a[0]))));
        return proxy(LuckPerms.class, Map.of("getUserManager", a -> userManager));
    }

    private static User user(YamlConfiguration c, String group) {
        if (group == null) return null; // nicht geladen
        String g = "groups." + group + ".";
        CachedMetaData meta = proxy(CachedMetaData.class, Map.of(
                "getPrefix", a -> highest(byPriority(c, g + "prefixes")),
                "getSuffix", a -> highest(byPriority(c, g + "suffixes")),
                "getPrefixes", a -> byPriority(c, g + "prefixes"),
                "getSuffixes", a -> byPriority(c, g + "suffixes"),
                "getMetaValue", a -> c.getString(g + "meta." + a[0])));
        CachedDataManager data = proxy(CachedDataManager.class, Map.of("getMetaData", a -> meta));
        return proxy(User.class, Map.of("getCachedData", a -> data, "getPrimaryGroup", a -> group));
    }

    private static SortedMap<Integer, String> byPriority(YamlConfiguration c, String path) {
        SortedMap<Integer, String> entries = new TreeMap<>(Comparator.reverseOrder());
        ConfigurationSection s = c.getConfigurationSection(path);
        if (s != null) for (String priority : s.getKeys(false)) entries.put(Integer.valueOf(priority), s.getString(priority));
        return entries;
    }

    private static String highest(SortedMap<Integer, String> entries) {
        return entries.isEmpty() ? null : entries.get(entries.firstKey());
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Map<String, Function<Object[], Object>> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
            Function<Object[], Object> answer = answers.get(method.getName());
            // This also covers equals, hashCode and toString on these proxies, which throw here,
            // whereas real LuckPerms objects answer them.
            if (answer == null) throw new UnsupportedOperationException("LuckPerms-Stand-in: " + method.getName());
            return answer.apply(args);
        });
    }
}
