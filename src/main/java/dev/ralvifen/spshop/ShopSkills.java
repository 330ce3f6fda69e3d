/*
 * Runs the shop's purchased player skills on the server: flight, night vision and water breathing,
 * growth aura, creeper ward, double jump, vein mining, tree chopping, and drop changes (double
 * ore, double harvest, auto smelt). Each skill asks active(), which needs a live, non-spectator
 * player holding an active grant for an enabled ability they have not switched off. Per-player
 * state sits in static maps keyed by UUID and is shared across calls: cooldown end times, air
 * time, the once-per-airtime jump flag and the mining guard. tick() is meant to run every player
 * tick, and remove() or clear() drops that state.
 */
package dev.ralvifen.spshop;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.item.ItemInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.NetherWartBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class ShopSkills {
    /**
     * MINING marks players inside a mining sweep so breaks made by the sweep start no new one;
     * JUMPED marks players who used their double jump in the current airtime.
     */
    private static final Set<UUID> MINING = new HashSet<>(), JUMPED = new HashSet<>();
    /**
     * Per player and ability type, the game time in ticks at which that ability's cooldown ends.
     */
    private static final Map<UUID,Map<String,Long>> COOLDOWNS = new HashMap<>();
    /**
     * Ticks the player has spent off the ground since last touching ground, water or a mount;
     * jump() needs at least 2.
     */
    private static final Map<UUID,Integer> AIR_TICKS = new HashMap<>();
    private static final String FLIGHT = "sp_shop.flight";
    public static void clear(){MINING.clear();JUMPED.clear();COOLDOWNS.clear();AIR_TICKS.clear();}
    public static void remove(ServerPlayer p){MINING.remove(p.getUUID());JUMPED.remove(p.getUUID());COOLDOWNS.remove(p.getUUID());AIR_TICKS.remove(p.getUUID());}
    public static ShopConfig.Ability active(ServerPlayer p,String t){
        return p.isAlive()?owned(p,t):null;
    }
    /**
     * Unlike active(), this does not check that the player is alive. It returns null when there is
     * no store, the player is a spectator, the grant is missing or expired, the ability is absent
     * or disabled, or the player disabled it.
     */
    public static ShopConfig.Ability owned(ServerPlayer p,String t){
        ShopStore s=SpShop.store(p.level().getServer());
        if(s==null||p.isSpectator())return null;
        var acc=s.account(p.getUUID()); var g=acc.grants.get(t); var a=s.data.config.ability(t);
        return g!=null&&g.active(System.currentTimeMillis())&&a!=null&&a.enabled&&!acc.disabled.contains(t)?a:null;
    }
    /**
     * Remaining cooldown in whole seconds, rounded up: an end 21 ticks away gives (21+19)/20 = 2,
     * and an end at the current tick gives 0.
     */
    public static int cooldown(ServerPlayer p,String t){return (int)Math.max(0,(COOLDOWNS.getOrDefault(p.getUUID(),Map.of()).getOrDefault(t,0L)-p.level().getGameTime()+19)/20);}
    private static void startCooldown(ServerPlayer p,ShopConfig.Ability a){COOLDOWNS.computeIfAbsent(p.getUUID(),k->new HashMap<>()).put(a.type,p.level().getGameTime()+a.cooldown*20L);}

    /**
     * Air ticks are reset on ground, in water, while riding or when dead, and counted up
     * otherwise. Growth runs once every 20 ticks.
     */
    public static void tick(ServerPlayer p){
        flight(p);
        utilityEffect(p,"night_vision",MobEffects.NIGHT_VISION);
        utilityEffect(p,"water_breathing",MobEffects.WATER_BREATHING);
        if(p.tickCount%20==0)grow(p);
        if(p.onGround()||p.isInWater()||p.isPassenger()||!p.isAlive()){JUMPED.remove(p.getUUID());AIR_TICKS.put(p.getUUID(),0);}
        else AIR_TICKS.merge(p.getUUID(),1,Integer::sum);
    }

    /**
     * The flight tag records that the shop, not the game mode, granted mayfly, so only
     * shop-granted flight is taken away. Creative and spectator players keep their own flight, and
     * only lose the tag.
     */
    private static void flight(ServerPlayer p){
        var ab=p.getAbilities(); boolean tagged=p.entityTags().contains(FLIGHT);
        if(p.isCreative()||p.isSpectator()){if(tagged)p.entityTags().remove(FLIGHT);return;}
        if(active(p,"flight")!=null){
            if(!ab.mayfly){p.entityTags().add(FLIGHT);ab.mayfly=true;p.onUpdateAbilities();}
        } else if(tagged){
            p.entityTags().remove(FLIGHT); ab.mayfly=false; boolean flying=ab.flying; ab.flying=false;
            p.onUpdateAbilities(); p.resetFallDistance();
            // A player who was flying when flight ended gets 200 ticks of Slow Falling, and fall
            // distance is reset so the drop does not hurt.
            if(flying&&p.isAlive())p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING,200,0));
        }
    }
    /**
     * Matches the shape of the effect utilityEffect() applies: ambient, no particles, no icon,
     * amplifier 0, at most 400 ticks. Effects from potions or beacons usually fail this.
     */
    private static boolean shopEffect(MobEffectInstance e){
        return e!=null&&e.isAmbient()&&!e.isVisible()&&!e.showIcon()&&e.getAmplifier()==0&&e.getDuration()<=400;
    }
    private static void utilityEffect(ServerPlayer p,String type,net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> effect){
        String tag="sp_shop.effect."+type; var current=p.getEffect(effect);
        boolean ours=p.entityTags().contains(tag)&&shopEffect(current);
        if(active(p,type)==null){
            if(ours)p.removeEffect(effect); p.entityTags().remove(tag); return;
        }
        // An effect from another source is left alone, and the tag is dropped so it is never
        // removed as the shop's own.
        if(current!=null&&!ours){p.entityTags().remove(tag);return;}
        // The effect is refreshed to 400 ticks once 300 or fewer remain, so it never runs out
        // while the skill is active.
        if(current==null||current.getDuration()<=300){
            p.addEffect(new MobEffectInstance(effect,400,0,true,false,false));
            p.entityTags().add(tag);
        }
    }

    /**
     * Players are found within a box inflated by 16 blocks, then compared by squared distance, so
     * a ward power above 16 cannot reach past that box.
     */
    public static boolean wardsCreeper(Creeper creep){
        if(!(creep.level() instanceof ServerLevel sl))return false;
        for(var p:sl.getEntitiesOfClass(ServerPlayer.class,creep.getBoundingBox().inflate(16))){
            var a=active(p,"creeper_ward"); if(a!=null&&creep.distanceToSqr(p)<=a.power*a.power)return true;
        }
        return false;
    }

    /**
     * Covers a 9×5×9 box around the player. Each position rolls chance percent, so with chance 5
     * about 20 of the 405 positions are tried. A rolled crop below max age, with raw light of at
     * least 9, grows one age; flag 2 sends the change to clients.
     */
    public static void grow(ServerPlayer p){
        var a=active(p,"growth_aura"); if(a==null)return;
        ServerLevel l=p.level(); BlockPos c=p.blockPosition();
        for(BlockPos pos:BlockPos.betweenClosed(c.offset(-4,-2,-4),c.offset(4,2,4))){
            if(!l.hasChunkAt(pos)||l.getRandom().nextDouble()*100>=a.chance)continue;
            BlockState st=l.getBlockState(pos); if(st.getBlock() instanceof CropBlock crop&&!crop.isMaxAge(st)&&l.getRawBrightness(pos,0)>=9)l.setBlock(pos,crop.getStateForAge(crop.getAge(st)+1),2);
        }
    }
    public static boolean matureCrop(BlockState st){
        // && binds tighter than ||: either a crop at max age, or nether wart at age 3.
        return st.getBlock() instanceof CropBlock crop&&crop.isMaxAge(st)||st.is(Blocks.NETHER_WART)&&st.getValue(NetherWartBlock.AGE)==3;
    }

    /**
     * Returns true only when the jump was done. Requiring 2 air ticks keeps the normal ground jump
     * from being read as the double jump.
     */
    public static boolean jump(ServerPlayer p){
        var a=active(p,"double_jump");
        if(a==null||p.isCreative()||p.onGround()||p.isInWater()||p.isFallFlying()||p.isPassenger()||p.onClimbable()||p.isInLava()||AIR_TICKS.getOrDefault(p.getUUID(),0)<2||JUMPED.contains(p.getUUID())||cooldown(p,a.type)>0)return false;
        JUMPED.add(p.getUUID()); startCooldown(p,a); Vec3 v=p.getDeltaMovement();
        // Vertical speed becomes 0.42 times power, and horizontal speed is kept. syncVelocity
        // pushes the new motion to the client.
        p.setDeltaMovement(v.x,0.42*a.power,v.z); p.syncVelocity=true; p.resetFallDistance(); return true;
    }

    public static void register(){
    }

    /**
     * Removes any placed-ore marker for the broken position before trying a sweep, so the marker
     * does not outlive the block.
     */
    public static void afterMine(ServerPlayer player,BlockPos pos,BlockState state,boolean correctTool){
        ShopStore store=SpShop.store(player.level().getServer());
        if(store!=null)store.data.placedOres.remove(key(player.level(),pos));
        mine(player,pos,state);
    }
    /**
     * Dimension id plus the packed position, for example a dimension id followed by "/" and the
     * long from asLong(). This is the key placedOres uses.
     */
    public static String key(ServerLevel level,BlockPos pos){return level.dimension().identifier()+"/"+pos.asLong();}
    public static boolean ore(BlockState state){
        // Only the registry path is checked, so any namespace's block whose path ends in "_ore"
        // counts, as does ancient_debris.
        String id=net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
        return id.endsWith("_ore")||id.equals("ancient_debris");
    }

    private static void mine(ServerPlayer player,BlockPos origin,BlockState original){
        if(player.isCreative()||player.isSpectator()||MINING.contains(player.getUUID()))return;
        boolean tree=original.is(BlockTags.LOGS); if(!tree&&!ore(original))return;
        var rule=active(player,tree?"tree_chopper":"vein_miner");
        if(rule==null||(rule.sneak&&!player.isShiftKeyDown())||cooldown(player,rule.type)>0)return;
        // Reads as: empty hand, or (not the correct tool and not a log). Logs skip the
        // correct-tool check, and the axe check follows instead.
        var tool=player.getMainHandItem(); if(tool.isEmpty()||!tool.isCorrectToolForDrops(original)&&!tree)return;
        if(tree&&!tool.is(ItemTags.AXES))return;
        if(tree){
            boolean leaves=false;
            // A log only starts a chop when leaves lie within 2 blocks horizontally and 0 to 12
            // blocks above it, so lone logs in buildings are not felled.
            for(BlockPos leaf:BlockPos.betweenClosed(origin.offset(-2,0,-2),origin.offset(2,12,2))){
                if(player.level().hasChunkAt(leaf)&&player.level().getBlockState(leaf).is(BlockTags.LEAVES)){leaves=true;break;}
            }
            if(!leaves)return;
        }
        // The cooldown starts before any block breaks, so it applies even when the sweep breaks
        // nothing more.
        startCooldown(player,rule); MINING.add(player.getUUID());
        try{
            // Breadth-first flood from the broken block. broken starts at 1 because the origin
            // counts toward maxBlocks.
            ArrayDeque<BlockPos> work=new ArrayDeque<>(); Set<BlockPos> seen=new HashSet<>(); work.add(origin); seen.add(origin); int broken=1;
            while(!work.isEmpty()&&broken<rule.maxBlocks){
                BlockPos cur=work.remove();
                for(int x=-1;x<=1;x++)for(int y=-1;y<=1;y++)for(int z=-1;z<=1;z++){
                    // Trees spread to all 26 neighbours and ores only to the 6 face neighbours.
                    if(x==0&&y==0&&z==0||!tree&&Math.abs(x)+Math.abs(y)+Math.abs(z)!=1)continue;
                    // seen.add() fails for positions already queued. Searching also stops past
                    // 2048 seen positions and beyond 12 blocks (squared distance 144) from the
                    // origin.
                    BlockPos n=cur.offset(x,y,z); if(!seen.add(n)||seen.size()>2048||n.distSqr(origin)>144||!player.level().hasChunkAt(n))continue;
                    BlockState st=player.level().getBlockState(n); if(!st.is(original.getBlock())||st.hasBlockEntity())continue;
                    // Ends the whole sweep if the held item broke or was swapped, or the limit was
                    // reached.
                    if(player.getMainHandItem().isEmpty()||player.getMainHandItem().getItem()!=tool.getItem()||broken>=rule.maxBlocks)return;
                    if(player.gameMode.destroyBlock(n)){broken++;work.add(n);}
                }
            }
        }finally{MINING.remove(player.getUUID());}
    }

    public static List<ItemStack> drops(BlockState state,ServerLevel level,BlockPos pos,Entity entity,ItemInstance tool,List<ItemStack> original){
        // Drops pass through unchanged for non-players, creative mode, blocks with block entities,
        // empty drop lists and Silk Touch tools.
        if(!(entity instanceof ServerPlayer p)||p.isCreative()||state.hasBlockEntity()||original.isEmpty())return original;
        ShopStore store=SpShop.store(level.getServer()); if(store==null)return original;
        var silk=level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.SILK_TOUCH);
        if(EnchantmentHelper.getItemEnchantmentLevel(silk,tool)>0)return original;
        var doubleOre=active(p,"double_drop"); var smeltSkill=active(p,"auto_smelt");
        // Ore doubling skips ores recorded as placed, which keeps players from placing and
        // re-mining ores for profit.
        boolean doubled=doubleOre!=null&&ore(state)&&!store.data.placedOres.contains(key(level,pos))&&level.getRandom().nextDouble()*100<doubleOre.chance;
        var harvest=active(p,"double_harvest");
        boolean doubledCrop=harvest!=null&&matureCrop(state)&&level.getRandom().nextDouble()*100<harvest.chance;
        // Auto smelt is not limited to ores; it rolls for any drop list that reaches here.
        boolean smelted=smeltSkill!=null&&level.getRandom().nextDouble()*100<smeltSkill.chance;
        if(!doubled&&!smelted&&!doubledCrop)return original; var out=new ArrayList<ItemStack>();
        for(ItemStack source:original){
            ItemStack s=source.copy();
            if(smelted){
                var input=new SingleRecipeInput(s.copyWithCount(1));
                var recipe=level.getServer().getRecipeManager().getRecipeFor(RecipeType.SMELTING,input,level);
                // Smelts one item to find the result, then scales by the stack: 3 raw iron giving
                // 1 ingot each becomes 3 ingots, capped at 4096.
                if(recipe.isPresent()){ItemStack result=recipe.get().value().assemble(input);if(!result.isEmpty())s=result.copyWithCount(Math.min(4096,s.getCount()*result.getCount()));}
            }
            // Precedence makes this: ore doubled, or (crop doubled and not wheat or beetroot
            // seeds). Three smelted ingots doubled become 6.
            if(doubled||doubledCrop&&!source.is(Items.WHEAT_SEEDS)&&!source.is(Items.BEETROOT_SEEDS))s.setCount(Math.min(4096,s.getCount()*2));
            // Splits the result into stacks no larger than the item's max stack size, so 80
            // cobblestone becomes 64 and 16.
            while(!s.isEmpty()){int part=Math.min(s.getMaxStackSize(),s.getCount());out.add(s.copyWithCount(part));s.shrink(part);}
        }
        return out;
    }
}
