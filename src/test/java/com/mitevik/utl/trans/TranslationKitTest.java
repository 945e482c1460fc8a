package com.mitevik.utl.trans;

import com.mitevik.utl.trans.model.ResourceBundleNodeBase;
import com.mitevik.utl.trans.model.ResourceBundlePropertyNode;
import com.mitevik.utl.trans.model.ResourceBundleTreeModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The translation tool's job without its frame: open a translation kit from the work folder, load
 * the tree of a component, translate a text, save the translation JAR as TranslationFrame does,
 * and load the tree again with that JAR.
 */
class TranslationKitTest {

	@Test
	void translationIsSavedAndLoadedAgain(@TempDir Path work) throws Exception {
		Path kitFile = work.resolve("transkit.zip");
		try (OutputStream out = Files.newOutputStream(kitFile); ZipOutputStream kit = new ZipOutputStream(out)) {
			put(kit, "transkit.properties", "TranskitVersion=11.0-19\nTranskitName=Test kit\n".getBytes());
			put(kit, "web.zip", zip(
					"transkit.properties", "TranskitComponentName=Web\nSupportedLanguages=fr\nResourceFile=res.jar\n"
						+ "RootClass0=Res.class\nRootPath0=com/x\nResourcePackageName0=com.x\n",
					"Res_fr.class", "-",
					"res.jar", new String(zip(
						"com/x/default/res_toc.properties", "res_file1=messages.properties\n",
						"com/x/default/messages.properties", "button.ok=OK\nbutton.cancel=Cancel\n"), "ISO-8859-1")));
		}

		TranslationKitComponent component = new TranslationKit(kitFile.toFile()).getComponents().next();
		ResourceBundleTreeModel model = load(component, null);
		property(model, "button.cancel").setmTranslation("Annuler");
		Path out = work.resolve("translationsV11.0-19");
		model.saveTranslatedKeysToFile(out.toString(), Locale.FRENCH);

		try (ZipFile translation = new ZipFile(out.resolve("res_fr.jar").toFile())) {
			ResourceBundleTreeModel reloaded = load(component, translation);
			assertEquals("Annuler", property(reloaded, "button.cancel").getmTranslation());
			assertEquals("", property(reloaded, "button.ok").getmTranslation());
			assertNull(translation.getEntry("com/x/default/messages.properties"));
		}
	}

	@Test
	void nextKeyIsFoundBehindAnEmptyPropertiesFile(@TempDir Path work) throws Exception {
		Path kitFile = work.resolve("transkit.zip");
		try (OutputStream out = Files.newOutputStream(kitFile); ZipOutputStream kit = new ZipOutputStream(out)) {
			put(kit, "transkit.properties", "TranskitVersion=11.0-19\nTranskitName=Test kit\n".getBytes());
			put(kit, "web.zip", zip(
					"transkit.properties", "TranskitComponentName=Web\nSupportedLanguages=fr\nResourceFile=res.jar\n"
						+ "RootClass0=Res.class\nRootPath0=com/x\nResourcePackageName0=com.x\n",
					"Res_fr.class", "-",
					"res.jar", new String(zip(
						"com/x/default/res_toc.properties", "res_file1=a.properties\nres_file2=b.properties\nres_file3=c.properties\n",
						"com/x/default/a.properties", "key.a=A\n",
						"com/x/default/b.properties", "",
						"com/x/default/c.properties", "key.c=C\n"), "ISO-8859-1")));
		}

		ResourceBundleTreeModel model = load(new TranslationKit(kitFile.toFile()).getComponents().next(), null);
		ResourceBundlePropertyNode next = (ResourceBundlePropertyNode) model.findNextSibling(property(model, "key.a"));
		assertEquals("key.c", next.getmResourceKey());
	}

	private static ResourceBundleTreeModel load(TranslationKitComponent component, ZipFile translation) throws Exception {
		File resources = component.getResourcesFile();
		try (ZipFile resourcesJar = new ZipFile(resources)) {
			return new ResourceBundleTreeModel(resourcesJar, component, translation, Locale.FRENCH);
		}
	}

	/** root / com/x / messages / key */
	private static ResourceBundlePropertyNode property(ResourceBundleTreeModel model, String key) {
		ResourceBundleNodeBase file = (ResourceBundleNodeBase) model.getChild(model.getChild(model.getRoot(), 0), 0);
		for (int i = 0; i < model.getChildCount(file); i++) {
			ResourceBundlePropertyNode node = (ResourceBundlePropertyNode) model.getChild(file, i);
			if (node.getmResourceKey().equals(key)) {
				return node;
			}
		}
		throw new AssertionError(key);
	}

	private static byte[] zip(String... nameAndContent) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (int i = 0; i < nameAndContent.length; i += 2) {
				put(zip, nameAndContent[i], nameAndContent[i + 1].getBytes("ISO-8859-1"));
			}
		}
		return bytes.toByteArray();
	}

	private static void put(ZipOutputStream zip, String name, byte[] content) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(content);
	}
}
