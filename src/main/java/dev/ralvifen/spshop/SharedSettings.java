/*
 * Stores the shop configuration as a JSON document with a format number and a revision counter.
 * read checks for format 1 and a non-null config before binding, then rejects negative revisions.
 * save wraps config and revision and hands the tree to write, which writes a .tmp sibling and
 * moves it over the target.
 */
package dev.ralvifen.spshop;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** Reads and writes the shared shop settings file. */
final class SharedSettings {
	static final class Document { int format = 1; long revision; ShopConfig config; }
	static Document read(Path file) throws IOException {
		JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
		// Checked on the raw tree first, so a wrong format or an absent config fails with the file
		// path before Gson binding.
		if (!root.has("format") || root.get("format").getAsInt() != 1 || !root.has("config") || root.get("config").isJsonNull()) throw new IOException("Invalid shared settings: " + file);
		var doc = ShopStore.JSON.fromJson(root, Document.class); if (doc.revision < 0) throw new IOException("Invalid settings revision"); return doc;
	}
	/** Writes JSON to a temp file and moves it into place, atomically when supported. */
	static void write(Path file, JsonElement value) throws IOException {
		Files.createDirectories(file.toAbsolutePath().getParent()); Path temp = file.resolveSibling(file.getFileName() + ".tmp");
		Files.writeString(temp, ShopStore.JSON.toJson(value));
		// The finished temp file replaces the target in one move; if atomic moves are unsupported,
		// it falls back to a plain replacing move.
		try { Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); }
		catch (AtomicMoveNotSupportedException e) { Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING); }
	}
	static void save(Path file, ShopConfig config, long revision) throws IOException { var doc = new Document(); doc.config = config; doc.revision = revision; write(file, ShopStore.JSON.toJsonTree(doc)); }
	/**
	 * Copies only when the source exists and no backup exists yet, so later calls keep the first
	 * backup unchanged.
	 */
	static void backup(Path file) throws IOException { Path backup = file.resolveSibling(file.getFileName() + ".pre-shared-settings.bak"); if (Files.exists(file) && !Files.exists(backup)) Files.copy(file, backup); }
}
