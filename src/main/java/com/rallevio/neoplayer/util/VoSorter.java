/*
 * Orders folder, media and repeat objects for sorting: folders by name and media by title, both
 * ignoring case, and repeat entries by ascending repeatA.
 */
package com.rallevio.neoplayer.util;

import com.rallevio.neoplayer.bean.FolderVo;
import com.rallevio.neoplayer.bean.MediaVo;
import com.rallevio.neoplayer.bean.RepeatVo;

import java.util.Comparator;

public class VoSorter implements Comparator<Object>{

	@Override
	public int compare(Object v1, Object v2) {
		if( v1 instanceof FolderVo && v2 instanceof FolderVo ){
			FolderVo fv1 = (FolderVo) v1;
			FolderVo fv2 = (FolderVo) v2;
			return fv1.name.compareToIgnoreCase(fv2.name);
		}
		else if( v1 instanceof MediaVo && v2 instanceof MediaVo ){
			MediaVo mv1 = (MediaVo) v1;
			MediaVo mv2 = (MediaVo) v2;
			return mv1.title.compareToIgnoreCase(mv2.title);
		}
		else if( v1 instanceof RepeatVo && v2 instanceof RepeatVo ){
			RepeatVo rv1 = (RepeatVo) v1;
			RepeatVo rv2 = (RepeatVo) v2;
			// Equal repeatA values fall through to the final return and count as equal.
			if( rv1.repeatA > rv2.repeatA )
				return 1;
			else if( rv1.repeatA < rv2.repeatA )
				return -1;

		}
		// Pairs of two different kinds, or of any other type, also compare as equal.
		return 0;
	}

}
