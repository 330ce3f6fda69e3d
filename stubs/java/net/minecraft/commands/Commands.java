// Stand-in for Minecraft's Commands: builder helpers and the vanilla commands a tester needs (/give, /op, /gamemode).
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;

public final class Commands {
    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) { return LiteralArgumentBuilder.literal(name); }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) { return RequiredArgumentBuilder.argument(name, type); }

    /** Operators and the console only (/op); /give and /gamemode are open to all, as in a world with cheats on. */
    private static boolean op(CommandSourceStack s) { return s.getPlayer() == null || s.getServer().getPlayerList().isOp(s.getPlayer().getUUID()); }

    public static void registerVanilla(CommandDispatcher<CommandSourceStack> d) {
        // Minecraft's /give takes a target before the item and needs permission level 2; this one
        // has no target and gives only to the player running it.
        d.register(literal("give")
            .then(argument("item", StringArgumentType.word()).executes(c -> give(c, 1))
                .then(argument("count", IntegerArgumentType.integer(1, 6400)).executes(c -> give(c, IntegerArgumentType.getInteger(c, "count"))))));
        // The name is taken as typed, without the game profile argument Minecraft's /op resolves
        // players through.
        d.register(literal("op").requires(Commands::op)
            .then(argument("player", StringArgumentType.word()).executes(c -> {
                String name = StringArgumentType.getString(c, "player");
                PlayerList list = c.getSource().getServer().getPlayerList();
                list.op(PlayerList.uuidOf(name));
                // An offline player's saved data gets the flag too.
                if (list.getPlayerByName(name) == null) list.save(list.load(name));
                c.getSource().sendSuccess(() -> Component.literal("Made " + name + " a server operator"), true);
                return 1;
            })));
        // Minecraft's /gamemode also takes an optional target and needs permission level 2; here
        // it only changes the running player's mode.
        d.register(literal("gamemode")
            .then(argument("mode", StringArgumentType.word()).executes(c -> {
                GameType type = GameType.byName(StringArgumentType.getString(c, "mode"));
                if (type == null) throw new CommandSyntaxException("Unknown game mode: " + StringArgumentType.getString(c, "mode"));
                ServerPlayer p = c.getSource().getPlayerOrException();
                p.gameMode.changeGameModeForPlayer(type);
                c.getSource().sendSuccess(() -> Component.literal("Set own game mode to " + type.getName()), true);
                return 1;
            })));
    }

    private static int give(CommandContext<CommandSourceStack> c, int count) throws CommandSyntaxException {
        String id = StringArgumentType.getString(c, "item");
        Identifier key = Identifier.tryParse(id);
        if (key == null || !BuiltInRegistries.ITEM.containsKey(key)) throw new CommandSyntaxException("Unknown item '" + id + "'");
        Item item = BuiltInRegistries.ITEM.getValue(key);
        if (item == Items.AIR) throw new CommandSyntaxException("Unknown item '" + id + "'");
        ServerPlayer p = c.getSource().getPlayerOrException();
        ItemStack stack = new ItemStack(item, count);
        String name = stack.getHoverName().getString();
        p.give(stack);
        c.getSource().sendSuccess(() -> Component.literal("Gave " + count + " [" + name + "] to " + p.getPlainTextName()), true);
        return 1;
    }
}
