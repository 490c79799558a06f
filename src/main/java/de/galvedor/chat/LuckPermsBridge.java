/*
 * Resolves the LuckPerms API methods once in create and keeps them as reflected handles. Each
 * lookup then walks user manager, User, cached data and meta data through invoke. The nine handles
 * travel positionally in one array, so the index order in create must match the constructor's
 * assignments. A missing user and any thrown error both end as "", so callers never get null.
 */
package de.galvedor.chat;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;

/**
 * LuckPerms direkt ansprechen: User -> CachedData -> MetaData -> Prefix / Suffix /
 * Meta-Wert / Prefixe / Suffixe, dazu die Primaergruppe.
 * Per Reflection, damit das Addon ohne LuckPerms ladbar bleibt. Fehler bei einer
 * Abfrage liefern einen leeren Text statt einer Ausnahme.
 */
final class LuckPermsBridge {
    /**
     * Fetched once in create and reused as the receiver for every getUser call.
     */
    private final Object userManager;
    private final Method getUser, getCachedData, getMetaData;
    private final Method getPrefix, getSuffix, getMetaValue, getPrimaryGroup;
    private final Method getPrefixes, getSuffixes; // liefern eine Map

    private LuckPermsBridge(Object userManager, Method[] m) {
        this.userManager = userManager;
        this.getUser = m[0];
        this.getCachedData = m[1];
        this.getMetaData = m[2];
        this.getPrefix = m[3];
        this.getSuffix = m[4];
        this.getMetaValue = m[5];
        this.getPrimaryGroup = m[6];
        this.getPrefixes = m[7];
        this.getSuffixes = m[8];
    }

    /** null, wenn LuckPerms nicht geladen oder die API nicht nutzbar ist. */
    static LuckPermsBridge create(Logger logger) {
        try {
            Class<?> lpClass = Class.forName("net.luckperms.api.LuckPerms");
            // With no registered provider, load returns null. That counts as LuckPerms absent, and
            // in this case nothing is logged.
            Object lp = Bukkit.getServicesManager().load(lpClass);
            if (lp == null) return null;
            Class<?> userManagerClass = Class.forName("net.luckperms.api.model.user.UserManager");
            Class<?> userClass = Class.forName("net.luckperms.api.model.user.User");
            Class<?> cacheManagerClass = Class.forName("net.luckperms.api.cacheddata.CachedDataManager");
            Class<?> metaClass = Class.forName("net.luckperms.api.cacheddata.CachedMetaData");
            Object userManager = lpClass.getMethod("getUserManager").invoke(lp);
            // These indices must stay in step with the constructor: 0 to 2 walk to the meta data,
            // 3 to 8 read values.
            Method[] m = new Method[9];
            m[0] = userManagerClass.getMethod("getUser", UUID.class);
            m[1] = userClass.getMethod("getCachedData");
            m[2] = cacheManagerClass.getMethod("getMetaData");
            m[3] = metaClass.getMethod("getPrefix");
            m[4] = metaClass.getMethod("getSuffix");
            m[5] = metaClass.getMethod("getMetaValue", String.class);
            m[6] = userClass.getMethod("getPrimaryGroup");
            m[7] = metaClass.getMethod("getPrefixes");
            m[8] = metaClass.getMethod("getSuffixes");
            return new LuckPermsBridge(userManager, m);
        } catch (Throwable t) {
            logger.warning("LuckPerms-API nicht nutzbar (" + t.getClass().getSimpleName() + "): Praefix/Suffix bleiben leer.");
            return null;
        }
    }

    private Object meta(UUID uuid) throws Exception {
        Object user = getUser.invoke(userManager, uuid);
        // When getUser returns null there is no meta data, and every caller turns that into "".
        return user == null ? null : getMetaData.invoke(getCachedData.invoke(user));
    }

    String prefix(UUID uuid) { return str(uuid, getPrefix); }
    String suffix(UUID uuid) { return str(uuid, getSuffix); }

    private String str(UUID uuid, Method m) {
        // Both a null value and any exception give "".
        try { Object v = invoke(uuid, m); return v == null ? "" : v.toString(); } catch (Throwable t) { return ""; }
    }
    private Object invoke(UUID uuid, Method m) throws Exception {
        Object data = meta(uuid);
        return data == null ? null : m.invoke(data);
    }

    /** Benutzerdefinierter Meta-Wert (z.B. username-color). */
    String metaValue(UUID uuid, String key) {
        try {
            Object data = meta(uuid);
            Object v = data == null ? null : getMetaValue.invoke(data, key);
            return v == null ? "" : v.toString();
        } catch (Throwable t) { return ""; }
    }

    /** Primaergruppe des Nutzers (User#getPrimaryGroup), fuer die Format-Aufloesung. */
    String primaryGroup(UUID uuid) {
        try {
            Object user = getUser.invoke(userManager, uuid);
            // String.valueOf turns a null group into the text "null", which formatFor then looks
            // up like any other key.
            return user == null ? "" : String.valueOf(getPrimaryGroup.invoke(user));
        } catch (Throwable t) { return ""; }
    }

    String prefixes(UUID uuid) { return joined(uuid, getPrefixes); }
    String suffixes(UUID uuid) { return joined(uuid, getSuffixes); }

    /** Alle Prefixe/Suffixe in Map-Reihenfolge aneinander. */
    private String joined(UUID uuid, Method m) {
        try {
            Object data = meta(uuid);
            Object v = data == null ? null : m.invoke(data);
            // Anything other than a map gives "". The values are joined with no separator in the
            // map's iteration order, so "&c[A]" and "&e[B]" give "&c[A]&e[B]".
            if (!(v instanceof Map)) return "";
            StringBuilder sb = new StringBuilder();
            for (Object value : ((Map<?, ?>) v).values()) sb.append(value);
            return sb.toString();
        } catch (Throwable t) { return ""; }
    }
}
