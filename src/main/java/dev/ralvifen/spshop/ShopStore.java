/*
 * Loads, checks, upgrades and saves the shop's data: the catalog config, player accounts with
 * their ability grants, placed-ore markers and stock use. The world file holds the data. When a
 * shared settings file is given, the config and revision come from it instead, and the world file
 * is saved without them. The constructor runs the steps in a fixed order: read, overlay shared
 * settings, validate, apply each config upgrade with a one-time backup, then write. Any failure
 * becomes an IllegalStateException naming the world file. The static buyAbility methods charge an
 * account and create or extend a grant.
 */
package dev.ralvifen.spshop;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

public final class ShopStore {
    public static final Gson JSON=new GsonBuilder().setPrettyPrinting().create();
    private final Path file;
    private final Path settingsFile;
    public Data data;
    private boolean ready;
    /**
     * revision goes up with each change to the config made while loading.
     */
    public static class Data{public int format=1; public long revision; public ShopConfig config=ShopConfig.defaults();
        public Map<String,Account> players=new HashMap<>(); public Set<String> placedOres=new HashSet<>(); public Map<String,Integer> stockUsed=new HashMap<>();}
    /**
     * coins is transient, so Gson neither writes nor reads it, and copy() carries it across by
     * hand.
     */
    public static class Account{public transient long coins; public Map<String,Grant> grants=new LinkedHashMap<>(); public Set<String> disabled=new HashSet<>();}
    public static class Grant{public boolean permanent;public boolean onlineOnly=true;public long remainingTicks;public long expiresAt;
        /**
         * A permanent grant is always active. An online-only grant counts down remainingTicks, and
         * any other grant compares its wall-clock expiresAt in milliseconds with now.
         */
        public boolean active(long now){return permanent||(onlineOnly?remainingTicks>0:expiresAt>now);}
        /**
         * Returns -1 for permanent grants, otherwise seconds rounded up: 21 ticks gives 2, and
         * 1001 ms left gives 2.
         */
        public long seconds(long now){return permanent?-1:onlineOnly?(remainingTicks+19)/20:Math.max(0,(expiresAt-now+999)/1000);}}
    public ShopStore(MinecraftServer server){this(server.getWorldPath(LevelResource.ROOT).resolve("sp-shop.json"),FabricLoader.getInstance().getConfigDir().resolve("sp-shop/settings.json"));}
    public ShopStore(Path file){this(file,null);}
    public ShopStore(Path file,Path settingsFile){this.file=file;this.settingsFile=settingsFile;try{
        data=Files.exists(file)?JSON.fromJson(Files.readString(file),Data.class):new Data();
        if(data==null||data.format!=1||data.config==null||data.players==null||data.placedOres==null)throw new IllegalArgumentException("Invalid world data");
        // Shared settings replace the world file's config and revision before any validation or
        // upgrade runs.
        if(settingsFile!=null&&Files.exists(settingsFile)){var shared=SharedSettings.read(settingsFile);data.config=shared.config;data.revision=shared.revision;}
        if(data.config.mergeCoinRequirements()){
            Path source=settingsFile!=null&&Files.exists(settingsFile)?settingsFile:file;
            // The backup is made only once; an existing .bak file is never overwritten.
            Path bak=source.resolveSibling(source.getFileName()+".pre-0.9.1.bak");
            if(Files.exists(source)&&!Files.exists(bak))Files.copy(source,bak);
            data.revision++;
        }
        if(data.stockUsed==null||data.stockUsed.values().stream().anyMatch(v->v==null||v<0))throw new IllegalArgumentException("Invalid stock state");
        data.config.validate(ShopStore::validId,ShopStore::validId);
        // Accounts with coins out of range, null maps, or grant or disabled types outside
        // ShopConfig.TYPES reject the whole load.
        for(var account:data.players.values()){if(account==null||account.coins<0||account.coins>ShopConfig.MAX_COINS||account.grants==null||account.disabled==null||!ShopConfig.TYPES.containsAll(account.grants.keySet())||!ShopConfig.TYPES.containsAll(account.disabled))throw new IllegalArgumentException("Invalid account");
            for(var grant:account.grants.values())if(grant==null||grant.remainingTicks<0||grant.expiresAt<0)throw new IllegalArgumentException("Invalid grant");}
        // Each upgrade step that changes the config is validated again, backs up the world file
        // once under its own name, raises revision and saves. With shared settings these saves do
        // nothing, since ready is still false.
        if(ShopCatalog.upgrade(data.config)){
            data.config.validate(ShopStore::validId,ShopStore::validId);
            Path backup=file.resolveSibling("sp-shop.pre-0.2.0.json");
            if(Files.exists(file)&&!Files.exists(backup))Files.copy(file,backup);
            data.revision++;save();
        }
        if(ShopUpgrade.upgrade(data.config)){
            var skills=data.config.sections.stream().filter(section->section.id.equals("abilities")).findFirst().orElse(null);
            if(skills!=null){
                // Adds these abilities from the defaults only where the config lacks them, and
                // only if an "abilities" section exists.
                for(String type:List.of("flight","keep_inventory","growth_aura","double_harvest")){
                    if(data.config.ability(type)==null)data.config.abilities.add(ShopConfig.defaults().ability(type));
                }
            }
            data.config.validate(ShopStore::validId,ShopStore::validId);
            Path backup=file.resolveSibling("sp-shop.pre-0.3.0.json");
            if(Files.exists(file)&&!Files.exists(backup))Files.copy(file,backup);
            data.revision++;save();
        }
        if(ShopUpgrade.compactHud(data.config)){
            data.config.validate(ShopStore::validId,ShopStore::validId);
            Path backup=file.resolveSibling("sp-shop.pre-0.3.1.json");
            if(Files.exists(file)&&!Files.exists(backup))Files.copy(file,backup);
            data.revision++;save();
        }
        if(ShopUpgrade.utilitySkills(data.config)){
            data.config.validate(ShopStore::validId,ShopStore::validId);
            Path backup=file.resolveSibling("sp-shop.pre-0.4.0.json");
            if(Files.exists(file)&&!Files.exists(backup))Files.copy(file,backup);
            data.revision++;save();
        }
        if(settingsFile!=null){SharedSettings.backup(file);saveSettings();}
        // ready is set only after all upgrades, so with shared settings the world file is written
        // once here, already stripped of config.
        ready=true;if(settingsFile!=null)save();
    }catch(Exception exception){throw new IllegalStateException("Cannot load SP Shop. Original data preserved: "+file,exception);}}
    /**
     * Deep copy by JSON round trip; transient coins would be lost in the round trip, so they are
     * copied across.
     */
    public static <T> T copy(T source,Class<T> type){T result=JSON.fromJson(JSON.toJson(source),type);if(source instanceof Account a&&result instanceof Account b)b.coins=a.coins;return result;}
    /**
     * Accepts namespace:path ids of lowercase letters, digits and _.- characters, with / also
     * allowed in the path.
     */
    private static boolean validId(String value){return value!=null&&value.matches("[a-z0-9_.-]+:[a-z0-9/._-]+");}
    /**
     * Creates an empty account the first time a UUID is seen, keyed by its string form.
     */
    public Account account(UUID uuid){return data.players.computeIfAbsent(uuid.toString(),ignored->new Account());}
    /**
     * With no settings file the config lives in the world file, so saving the world file covers
     * it.
     */
    public void saveSettings()throws IOException{if(settingsFile==null){save();return;}
        data.config.validate(ShopStore::validId,ShopStore::validId);SharedSettings.save(settingsFile,data.config,data.revision);}
    public void save()throws IOException{if(settingsFile!=null&&!ready)return;var world=JSON.toJsonTree(data).getAsJsonObject();if(settingsFile!=null){world.remove("config");world.remove("revision");}SharedSettings.write(file,world);}

    /**
     * hours 0 means a permanent purchase with a nominal 1-second duration; otherwise the duration
     * is hours × 3600 seconds. The base ability is copied so its price and duration in the config
     * are not changed.
     */
    public static String buyAbility(Account account,ShopConfig.Ability base,int hours,long now){
        if(base==null||!base.enabled)return "Ability unavailable";
        ShopConfig.Ability.planIndex(hours);long price=base.planPrice(hours);
        if(price<0)return "Duration unavailable";
        var rule=copy(base,ShopConfig.Ability.class);rule.price=price;rule.duration=hours==0?1L:hours*3600L;rule.permanent=hours==0;
        return buyAbility(account,rule,now);
    }
    public static String buyAbility(Account account,ShopConfig.Ability rule,long now){
        if(rule==null||!rule.enabled)return "Ability unavailable";var old=account.grants.get(rule.type);
        boolean wasActive=old!=null&&old.active(now);
        if(wasActive&&old.permanent)return "Already owned permanently";
        // An active timed grant can only be extended when the rule allows it and both count time
        // the same way, online ticks or wall clock.
        if(wasActive&&!rule.permanent&&(!rule.extend||old.onlineOnly!=rule.onlineOnly))return "Already owned; extension unavailable";
        if(account.coins<rule.price)return "Not enough Bronze";Grant grant=new Grant();grant.permanent=rule.permanent;grant.onlineOnly=rule.onlineOnly;
        // Extensions add on: an online grant with 12,000 ticks left plus one hour (72,000 ticks)
        // gives 84,000.
        grant.remainingTicks=(wasActive&&old.onlineOnly?old.remainingTicks:0)+rule.duration*20L;
        grant.expiresAt=(wasActive&&!old.onlineOnly?old.expiresAt:now)+(rule.duration*1000L);
        // Caps timed grants at one year: 630,720,000 ticks is 365 days at 20 ticks a second, and
        // 31,536,000,000 ms is 365 days.
        if(!rule.permanent&&(grant.remainingTicks>630_720_000L||grant.expiresAt-now>31_536_000_000L))return "Maximum duration: one year";
        // Buying also re-enables the ability if the player had switched it off.
        account.coins-=rule.price;account.grants.put(rule.type,grant);account.disabled.remove(rule.type);
        // 7200 seconds prints "2 hours", 3600 prints "1 hour", and 90 prints "90 seconds".
        return "Purchased "+rule.name+" for "+rule.price+" Bronze. Duration: "+(rule.permanent?"Forever":rule.duration%3600==0?(rule.duration/3600)+(rule.duration==3600?" hour":" hours"):rule.duration+" seconds")+'.';
    }
}
