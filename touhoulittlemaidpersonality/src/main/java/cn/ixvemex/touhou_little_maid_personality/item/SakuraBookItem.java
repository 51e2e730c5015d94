/*
 * Factory for the book item. create builds the properties (m_41487_(1), Rarity.EPIC), and only
 * when CombatMaidStaffFeature reports Iron's Spellbooks as loaded does it try reflection on that
 * mod's SpellBook class. tryCreateSpellBook tries three constructor shapes in order, each through
 * tryConstruct, which catches reflection errors and returns null. Any failure falls back to a
 * plain Item with the same properties.
 */
package cn.ixvemex.touhou_little_maid_personality.item;

import cn.ixvemex.touhou_little_maid_personality.integration.CombatMaidStaffFeature;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;

/**
 * 女仆芳咒之书。
 * <p>
 * 安装 Iron's Spells 时通过反射创建其 SpellBook 物品；否则（或创建失败时）退化为普通物品。
 */
public final class SakuraBookItem {

	/** 法术槽位数量。 */
	public static final int SPELL_SLOTS = 15;

	/**
	 * Private constructor, so the class is used only through its static methods.
	 */
	private SakuraBookItem() {
	}

	public static Item create() {
		final Item.Properties props = new Item.Properties()
				.m_41487_(1)
				.m_41497_(Rarity.EPIC);

		if (!CombatMaidStaffFeature.isIronSpellbooksLoaded()) {
			return new Item(props);
		}

		final Item spellBook = tryCreateSpellBook(props);
		return spellBook != null ? spellBook : new Item(props);
	}

	private static Item tryCreateSpellBook(Item.Properties props) {
		final Class<?> spellBookClass;
		try {
			// The class is loaded by name at run time; if it is missing, null comes back and
			// create falls back to a plain Item.
			spellBookClass = Class.forName("io.redspace.ironsspellbooks.item.SpellBook");
		} catch (ClassNotFoundException | LinkageError ignored) {
			return null;
		}
		Item book = tryConstruct(spellBookClass,
				new Class<?>[]{int.class, Item.Properties.class},
				new Object[]{SPELL_SLOTS, props});
		if (book != null) {
			return book;
		}
		// The second shape adds a SpellRarity LEGENDARY argument. If that enum or constant cannot
		// be found, the exceptions are ignored and the third shape is tried.
		try {
			final Class<?> spellRarityClass = Class.forName("io.redspace.ironsspellbooks.api.spells.SpellRarity");
			@SuppressWarnings({"unchecked", "rawtypes"})
			Enum<?> legendary = Enum.valueOf((Class<Enum>) spellRarityClass.asSubclass(Enum.class), "LEGENDARY");
			book = tryConstruct(spellBookClass,
					new Class<?>[]{int.class, spellRarityClass, Item.Properties.class},
					new Object[]{SPELL_SLOTS, legendary, props});
			if (book != null) {
				return book;
			}
		} catch (ClassNotFoundException | LinkageError ignored) {
		} catch (RuntimeException ignored) {
		}
		// Last attempt, with the slot count alone; null here makes create return a plain Item.
		return tryConstruct(spellBookClass, new Class<?>[]{int.class}, new Object[]{SPELL_SLOTS});
	}

	private static Item tryConstruct(Class<?> spellBookClass, Class<?>[] signature, Object[] args) {
		try {
			Object o = spellBookClass.getConstructor(signature).newInstance(args);
			// A constructed object that is not an Item is treated like a failed construction.
			return o instanceof Item it ? it : null;
		} catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
			return null;
		}
	}
}
