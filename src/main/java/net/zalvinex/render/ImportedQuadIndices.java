/*
 * Converts a triangle index list into quad indices. It merges a triangle with the next one when
 * the two share an edge, and pads any other triangle into a degenerate quad by repeating its last
 * index.
 */
package net.zalvinex.render;

import java.util.Arrays;

public final class ImportedQuadIndices {
	private ImportedQuadIndices() {}

	static int[] pack(int[] triangles) {
		// Four slots per triangle cover the case where nothing merges. Each merge writes only 4
		// indices for 6, and trailing indices short of a full triangle are dropped.
		int[] quads = new int[triangles.length / 3 * 4];
		int inputIndex = 0, outputIndex = 0;
		while (inputIndex + 2 < triangles.length) {
			boolean merged = false;
			if (inputIndex + 5 < triangles.length) {
				for (int i = 0; i < 3 && !merged; i++) {
					int first = triangles[inputIndex + i];
					int shared = triangles[inputIndex + (i + 1) % 3];
					int opposite = triangles[inputIndex + (i + 2) % 3];
					// A triangle with a repeated index is never merged.
					if (first == shared || shared == opposite || opposite == first) {
						continue;
					}
					for (int j = 0; j < 3; j++) {
						int pairFirst = triangles[inputIndex + 3 + j];
						int pairShared = triangles[inputIndex + 3 + (j + 1) % 3];
						int pairOpposite = triangles[inputIndex + 3 + (j + 2) % 3];
						// The next triangle must run along the shared edge in reverse and add a
						// distinct fourth vertex. For example, (0,1,2) followed by (1,0,3) becomes
						// the quad 1,2,0,3.
						if (pairFirst != shared || pairShared != first
								|| pairOpposite == first || pairOpposite == shared || pairOpposite == opposite) {
							continue;
						}
						quads[outputIndex++] = shared;
						quads[outputIndex++] = opposite;
						quads[outputIndex++] = first;
						quads[outputIndex++] = pairOpposite;
						inputIndex += 6;
						merged = true;
						break;
					}
				}
			}
			if (!merged) {
				quads[outputIndex++] = triangles[inputIndex];
				quads[outputIndex++] = triangles[inputIndex + 1];
				quads[outputIndex++] = triangles[inputIndex + 2];
				// The third index is repeated so an unmerged triangle still fills four slots.
				quads[outputIndex++] = triangles[inputIndex + 2];
				inputIndex += 3;
			}
		}
		// The array is trimmed to the indices actually written whenever at least one merge
		// happened.
		return outputIndex == quads.length ? quads : Arrays.copyOf(quads, outputIndex);
	}
}
