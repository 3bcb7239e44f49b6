package com.torberel.client.group;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.utils.IconLoader;
import com.torberel.utils.ImageItem;

import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.ImageIcon;

/**
 * A rank the user gives images, from "Ranking - 0" (not ranked yet) to "Ranking - 5". The
 * rankings of a project exclude each other, so an image holds one rank; new images start at 0.
 */
public class RankingGroup extends ImageGroup implements GroupKeyHandler {

	public static final String PREFIX = "Ranking - ";
	public static final int MAX_RANK = 5;

	public RankingGroup(File f, ImageProject client) throws Exception {
		super(f, client);
	}

	public RankingGroup(int rank, ImageProject client) {
		super(PREFIX + rank, client);
	}

	/**
	 * The number after the prefix; -1 for a name without one.
	 */
	public int getRank() {
		try {
			return Integer.parseInt(getName().substring(PREFIX.length()).trim());
		}
		catch (RuntimeException e) {
			return -1;
		}
	}

	/**
	 * The ranking new images go to.
	 */
	public boolean isActive() {
		return getRank() == 0;
	}

	/**
	 * Gives the images this rank, taking them out of the other rankings.
	 */
	public void applyTo(ImageItem[] images) {
		addImages(images);
	}

	/**
	 * The rank's digit key gives the selected images the rank.
	 */
	public boolean handlesKey(int keyCode) {
		return keyCode == KeyEvent.VK_0 + getRank();
	}

	public boolean matches(ImageItem image) {
		return containsImage(image);
	}

	public ImageIcon getIcon() {
		return IconLoader.loadIcon("rank" + getRank() + ".gif");
	}

	/**
	 * Drops images the project no longer shows, such as trashed ones.
	 */
	public void refresh() {
		ArrayList all = client.getAllImagesList();
		boolean changed = false;
		synchronized (images) {
			for (Iterator it = images.iterator(); it.hasNext();) {
				if (!all.contains(it.next())) {
					it.remove();
					changed = true;
				}
			}
		}
		if (changed)
			notifyListeners();
	}

	/**
	 * The rankings every project has while rankings are enabled, linked to exclude each other.
	 * The project keeps the ones it already has; new ones start with no images, the not-ranked one
	 * with all of the project's images.
	 */
	public static Set loadRankingsFor(ImageProject project) {
		Set result = new HashSet();
		if (!ImageMain.rankingsEnabled)
			return result;
		RankingGroup[] ranks = new RankingGroup[MAX_RANK + 1];
		for (int i = 0; i <= MAX_RANK; i++) {
			ImageGroup held = project.findGroupByName(PREFIX + i);
			ranks[i] = held instanceof RankingGroup ? (RankingGroup) held : new RankingGroup(i, project);
			result.add(ranks[i]);
		}
		for (int i = 0; i <= MAX_RANK; i++)
			for (int j = i + 1; j <= MAX_RANK; j++)
				linkGroups(ranks[i], ranks[j], true);
		if (!project.getRankings().contains(ranks[0]))
			ranks[0].addImages((ImageItem[]) project.getAllImagesList().toArray(new ImageItem[0]));
		return result;
	}

	/**
	 * Rankings by rank, before any other group; other groups by name.
	 */
	public static class RankedComparator implements Comparator {

		public int compare(Object o1, Object o2) {
			boolean r1 = o1 instanceof RankingGroup, r2 = o2 instanceof RankingGroup;
			if (r1 && r2)
				return ((RankingGroup) o1).getRank() - ((RankingGroup) o2).getRank();
			if (r1 != r2)
				return r1 ? -1 : 1;
			return ((ImageGroup) o1).compareTo(o2);
		}
	}
}
