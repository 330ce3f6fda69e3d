/*
 * Drives a running game through the GameTest base: abilities are granted by writing straight into
 * the player's ShopStore account, the server is ticked forward, and the tests assert on player
 * abilities, effects, mob state and the item entities left by broken blocks. The helpers at the
 * top and middle are shared: grant and rule change the store's data, and mine clears every item
 * entity, breaks a block as the player and reports what dropped, so each assertion sees only that
 * break. Block tests build their shapes around the fixed point O.
 */
package dev.ralvifen.spshop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ralvifen.spcoins.CoinsApi;
import java.util.Map;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enderman;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** Jobs 6 to 12: abilities acting in play (mining through MiningMixin, drops through DropsMixin, placed ores through PlaceMixin). */
class AbilitiesInPlayTest extends GameTest {
    /** Grants an online-time ability for the given ticks, as a purchase would. */
    ShopStore.Grant grant(String type, long ticks) {
        // A grant with only remainingTicks set; putting it under the ability type replaces any
        // earlier grant of that type.
        ShopStore.Grant g = new ShopStore.Grant();
        g.remainingTicks = ticks;
        // Returned so a test can shorten it later, as the night vision test does.
        SpShop.store(game.server()).account(game.player().getUUID()).grants.put(type, g);
        return g;
    }
    /**
     * The live rule from the store's config; tests set chance to 100 so a random ability fires on
     * every run.
     */
    ShopConfig.Ability rule(String type) { return SpShop.store(game.server()).data.config.ability(type); }
    void tick(int n) { for (int i = 0; i < n; i++) game.tick(); }
    Item item(String id) { return BuiltInRegistries.ITEM.getValue(Identifier.parse(id)); }
    Block block(String id) { return BuiltInRegistries.BLOCK.getValue(Identifier.parse(id)); }
    /** Dropped stacks lying in the level, as "count id". */
    String dropped() {
        // The ±10,000 box takes in every item entity near the test area; sorting makes the string
        // independent of spawn order.
        return game.player().level().getEntitiesOfClass(ItemEntity.class, new AABB(-1e4, -1e4, -1e4, 1e4, 1e4, 1e4))
                .stream().map(e -> e.getItem().toString()).sorted().toList().toString();
    }

    @Test
    void boughtFlightIsGrantedThenTakenBackWithSlowFalling() throws Exception {
        // Enough coins for the purchase the menu clicks make next.
        CoinsApi.set(game.server(), game.player().getUUID(), 100_000);
        // Buys flight through the shop menu; the final tick lets the grant take effect before
        // mayfly is checked.
        lines("/shop", "click 23", "click 9", "click 14", "click 18", "click 18", "close", "close", "tick 1");
        ServerPlayer p = game.player();
        assertTrue(p.getAbilities().mayfly);
        // Flying when the ability is disabled is what leads to the 200 ticks of slow falling
        // checked below.
        p.getAbilities().flying = true;
        lines("/shop", "click 24", "click 6", "close", "close", "tick 1"); // My Abilities → Disable ability
        assertFalse(p.getAbilities().mayfly || p.getAbilities().flying);
        assertEquals(200, p.getEffect(MobEffects.SLOW_FALLING).getDuration());
    }

    @Test
    void flightEndsWithItsGrantButNeverTakesOtherFlight() {
        ServerPlayer p = game.player();
        grant("flight", 3);
        tick(1);
        assertTrue(p.getAbilities().mayfly);
        // Three granted ticks are gone after 1 + 3 ticks, and the player was not flying, so no
        // slow falling is given.
        tick(3); // grant ran out, not flying: no slow falling
        assertFalse(p.getAbilities().mayfly);
        assertNull(p.getEffect(MobEffects.SLOW_FALLING));
        p.getAbilities().mayfly = true; // flight from elsewhere
        grant("flight", 2);
        // A grant of 2 ticks runs out within these 4, and mayfly set from outside the shop
        // survives it.
        tick(4);
        assertTrue(p.getAbilities().mayfly);
    }

    @Test
    void nightVisionAndWaterBreathingAreToppedUpThenRemoved() {
        ServerPlayer p = game.player();
        ShopStore.Grant nv = grant("night_vision", 1000), wb = grant("water_breathing", 1000);
        tick(1);
        MobEffectInstance e = p.getEffect(MobEffects.NIGHT_VISION);
        // The shop's effect lasts 400 ticks and is hidden.
        assertTrue(e.getDuration() == 400 && !e.isVisible());
        tick(450); // past the first 400 ticks: topped up
        // Without a top-up the 400-tick effect would have ended by tick 450.
        assertTrue(p.getEffect(MobEffects.NIGHT_VISION).getDuration() > 300);
        assertNotNull(p.getEffect(MobEffects.WATER_BREATHING));
        // Both grants end on the next tick.
        nv.remainingTicks = wb.remainingTicks = 1;
        p.addEffect(new MobEffectInstance(MobEffects.WATER_BREATHING, 1000, 0)); // a potion, not the shop's
        tick(2);
        assertNull(p.getEffect(MobEffects.NIGHT_VISION));
        // 1000 minus the 2 ticks just run leaves 998, so the potion's effect was kept when the
        // shop's ended.
        assertEquals(998, p.getEffect(MobEffects.WATER_BREATHING).getDuration());
    }

    @Test
    void growthAuraGrowsNearbyCrops() {
        ServerPlayer p = game.player();
        CropBlock wheat = (CropBlock) block("wheat");
        // near is about 2.2 blocks away and far is 6, so the aura reaches the first and not the
        // second.
        BlockPos near = p.blockPosition().offset(2, 0, 1), far = p.blockPosition().offset(6, 0, 0);
        p.level().setBlock(near, wheat.getStateForAge(0), 3);
        p.level().setBlock(far, wheat.getStateForAge(0), 3);
        rule("growth_aura").chance = 100;
        grant("growth_aura", 1000);
        tick(40);
        assertEquals(2, wheat.getAge(p.level().getBlockState(near)));
        assertEquals(0, wheat.getAge(p.level().getBlockState(far)));
    }

    @Test
    void doubleJumpLiftsOncePerAirborneStretchWithCooldown() throws Exception {
        grant("double_jump", 10_000);
        // Twenty ticks let the client receive the snapshot that tells it about the ability.
        tick(20); // the client learns of the ability from the snapshot
        lines("jump"); // the press that leaves the ground
        assertEquals(0, game.player().getDeltaMovement().y);
        lines("jump");
        // 0.42 is the vanilla jump velocity, given here by the second press while airborne.
        assertEquals(0.42, game.player().getDeltaMovement().y, 1e-9);
        assertEquals(2, ShopSkills.cooldown(game.player(), "double_jump"));

        game.player().setDeltaMovement(0, 0, 0);
        lines("jump"); // still airborne: already used
        // Landing resets the airborne stretch, but the cooldown from the earlier jump still blocks
        // this one.
        lines("land", "tick 1", "jump", "jump"); // landed, but cooling down
        assertEquals(0, game.player().getDeltaMovement().y);
        tick(40);
        lines("land", "tick 1");
        game.player().setOnGround(false);
        // A key held down since leaving the ground counts as one press, so holding it through
        // these ticks gives no lift.
        Minecraft.getInstance().options.keyJump.setDown(true); // held from the ground: one press only
        lines("tick 1", "tick 1");
        Minecraft.getInstance().options.keyJump.setDown(false);
        lines("tick 1");
        assertEquals(0, game.player().getDeltaMovement().y);
        lines("jump"); // pressed again in the air
        assertEquals(0.42, game.player().getDeltaMovement().y, 1e-9);
    }

    @Test
    void keepInventoryCarriesItemsThroughDeathAndRespawn() {
        ServerPlayer p = game.player();
        grant("keep_inventory", 1000);
        p.getInventory().setItem(3, new ItemStack(item("diamond"), 5));
        p.die();
        ServerPlayer back = game.server().getPlayerList().respawn(p, false);
        assertEquals("5 minecraft:diamond", back.getInventory().getItem(3).toString());
        assertTrue(p.getInventory().getItem(3).isEmpty());
        // Nothing was dropped on the first death, since the inventory went to the respawned
        // player.
        assertEquals("[]", dropped());

        // Removing the grant means the second death drops the diamonds as usual.
        SpShop.store(game.server()).account(back.getUUID()).grants.clear();
        back.die();
        ServerPlayer bare = game.server().getPlayerList().respawn(back, false);
        assertTrue(bare.getInventory().getItem(3).isEmpty());
        assertEquals("[5 minecraft:diamond]", dropped());
    }

    Creeper creeper(double dx) {
        ServerPlayer p = game.player();
        Creeper c = new Creeper(p.level());
        c.setPos(p.getX() + dx, p.getY(), p.getZ());
        p.level().addFreshEntity(c);
        return c;
    }

    @Test
    void wardedCreeperNeverBlowsAndPeacefulEndermanIgnoresStare() {
        ServerPlayer p = game.player();
        grant("creeper_ward", 1000);
        grant("enderman_peace", 1000);
        // Both creepers are 2 blocks away; one is lit first to check the ward also stops a fuse
        // already burning.
        Creeper near = creeper(2), lit = creeper(-2);
        lit.ignite();
        Enderman man = new Enderman(p.level());
        man.setPos(p.getX(), p.getY(), p.getZ() + 10);
        p.level().addFreshEntity(man);
        tick(60);
        assertFalse(near.isRemoved() || lit.isRemoved());
        // A swell of 0 on both shows neither fuse advanced.
        assertEquals(0, near.getSwell() + lit.getSwell());
        assertNull(man.getTarget());
    }

    @Test
    void unwardedOrOutOfRadiusCreepersBlowAndEndermanIsProvoked() {
        ServerPlayer p = game.player();
        Creeper near = creeper(2);
        Enderman man = new Enderman(p.level());
        man.setPos(p.getX(), p.getY(), p.getZ() + 10);
        p.level().addFreshEntity(man);
        tick(40);
        // Unwarded, a creeper 2 blocks away explodes within 40 ticks.
        assertTrue(near.isRemoved());
        assertEquals(p, man.getTarget());
        grant("creeper_ward", 1000); // radius 8
        // At 10 blocks this creeper is outside the ward's radius of 8, so its lit fuse runs out.
        Creeper far = creeper(10);
        far.ignite();
        tick(40);
        assertTrue(far.isRemoved());
    }

    @Test
    void luckAddsItsPowerToTheMobChanceWhileActive() {
        ServerPlayer p = game.player();
        assertEquals(CoinsApi.BASE_MOB_CHANCE, CoinsApi.mobChance(p));
        grant("luck", 1000);
        // Luck adds 10 to the base chance.
        assertEquals(CoinsApi.BASE_MOB_CHANCE + 10, CoinsApi.mobChance(p));
        // Disabling luck removes its bonus while the grant itself remains.
        SpShop.store(game.server()).account(p.getUUID()).disabled.add("luck");
        assertEquals(CoinsApi.BASE_MOB_CHANCE, CoinsApi.mobChance(p));
    }

    /**
     * A fixed origin for the block tests, away from the player's spot.
     */
    static final BlockPos O = new BlockPos(10, 60, 10);

    BlockPos at(int x, int y, int z) { return O.offset(x, y, z); }
    ServerLevel level() { return game.player().level(); }
    void set(BlockPos pos, String id) { level().setBlock(pos, block(id).defaultBlockState(), 3); }
    boolean air(BlockPos pos) { return level().getBlockState(pos).isAir(); }
    /**
     * Puts the tool in the main hand and sets sneaking, which the chain abilities check.
     */
    ItemStack hold(String tool, boolean sneak) {
        ItemStack stack = new ItemStack(item(tool));
        game.player().setItemSlot(EquipmentSlot.MAINHAND, stack);
        game.player().setShiftKeyDown(sneak);
        return stack;
    }
    /** Breaks the block as the player and returns the drops it spawned. */
    String mine(BlockPos pos) {
        level().getEntitiesOfClass(ItemEntity.class, new AABB(-1e4, -1e4, -1e4, 1e4, 1e4, 1e4)).forEach(ItemEntity::discard);
        // destroyBlock returns true only when the block was broken.
        assertTrue(game.player().gameMode.destroyBlock(pos));
        return dropped();
    }

    @Test
    void veinMinerBreaksTheConnectedOreWhenSneaking() {
        grant("vein_miner", 1000);
        ItemStack pick = hold("iron_pickaxe", true);
        // Four ores touch each other; the one at x + 3 is cut off by the empty block at x + 2.
        for (BlockPos pos : new BlockPos[] {O, at(0, 1, 0), at(0, 2, 0), at(1, 0, 0)}) set(pos, "iron_ore");
        set(at(3, 0, 0), "iron_ore");
        assertEquals("[1 minecraft:raw_iron, 1 minecraft:raw_iron, 1 minecraft:raw_iron, 1 minecraft:raw_iron]", mine(O));
        assertTrue(air(at(0, 2, 0)) && air(at(1, 0, 0)));
        // The separate ore stays, and the pickaxe takes 1 damage for each of the 4 blocks broken.
        assertTrue(!air(at(3, 0, 0)) && pick.getDamageValue() == 4);
        assertEquals(2, ShopSkills.cooldown(game.player(), "vein_miner"));
    }

    @Test
    void treeChopperFellsALogColumnUnderLeaves() {
        grant("tree_chopper", 1000);
        hold("iron_axe", true);
        // Four logs stacked from O up to y + 3, with leaves on top, make a tree.
        for (int y = 0; y < 4; y++) set(at(0, y, 0), "oak_log");
        set(at(0, 4, 0), "oak_leaves");
        mine(O);
        // The whole column goes, and the leaves above it stay.
        assertTrue(air(at(0, 3, 0)) && !air(at(0, 4, 0)));
    }

    @Test
    void chainMiningNeedsSneakLeavesAndNoCooldown() {
        grant("vein_miner", 1000);
        grant("tree_chopper", 1000);
        hold("iron_pickaxe", false);
        set(O, "iron_ore"); set(at(0, 1, 0), "iron_ore");
        // Without sneaking only O breaks, and the ore above is left.
        mine(O); // not sneaking
        assertTrue(!air(at(0, 1, 0)));
        hold("iron_axe", true);
        set(O, "oak_log"); set(at(1, 0, 0), "oak_log"); // no leaves: a log pile
        mine(O);
        // Two logs with no leaves count as a pile, so only the mined log goes.
        assertTrue(!air(at(1, 0, 0)));
        set(at(0, 0, -1), "oak_leaves"); set(O, "oak_log");
        // Leaves beside O now make it a tree, so breaking the neighbouring log also fells O.
        mine(at(1, 0, 0)); // a tree now, chopped
        assertTrue(air(O));
        set(O, "oak_log"); set(at(-1, 0, 0), "oak_log");
        // The chop just done started the cooldown, so this break takes only one log.
        mine(at(-1, 0, 0)); // within the 2 s cooldown
        assertTrue(!air(O));
    }

    @Test
    void doubleDropAutoSmeltAndDoubleHarvestChangeTheDrops() {
        grant("double_drop", 1000);
        rule("double_drop").chance = 100;
        hold("iron_pickaxe", false);
        set(O, "iron_ore");
        // With chance 100 one raw iron becomes two.
        assertEquals("[2 minecraft:raw_iron]", mine(O));
        grant("auto_smelt", 1000);
        set(O, "iron_ore");
        // Auto smelt turns the drop into ingots, and double drop still doubles them.
        assertEquals("[2 minecraft:iron_ingot]", mine(O));
        grant("double_harvest", 1000);
        level().setBlock(O, ((CropBlock) block("wheat")).getStateForAge(7), 3);
        // Age 7 is fully grown wheat.
        assertEquals("[2 minecraft:wheat, 2 minecraft:wheat_seeds]", mine(O)); // seeds are not doubled
    }

    @Test
    void placedOreAndSilkTouchNeverDouble() {
        grant("double_drop", 1000);
        rule("double_drop").chance = 100;
        ServerPlayer p = game.player();
        ItemStack ore = new ItemStack(item("iron_ore"), 2);
        ((BlockItem) ore.getItem()).place(new BlockPlaceContext(level(), p, ore, O));
        hold("iron_pickaxe", false);
        // A placed ore drops a single raw iron despite double drop.
        assertEquals("[1 minecraft:raw_iron]", mine(O));
        set(O, "iron_ore"); // the spot was mined: an ore there doubles again
        assertEquals("[2 minecraft:raw_iron]", mine(O));
        // Silk touch makes the ore drop itself, and that drop is never doubled.
        hold("iron_pickaxe", false).set(DataComponents.ENCHANTMENTS, new ItemEnchantments(Map.of("minecraft:silk_touch", 1)));
        set(O, "iron_ore");
        assertEquals("[1 minecraft:iron_ore]", mine(O));
    }
}
