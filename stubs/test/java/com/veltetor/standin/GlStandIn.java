// Stand-in for the GPU: the GL10 that the GL thread hands MainRenderer. It draws nothing;
// glGenTextures hands out increasing texture names, and each texture's minifying filter is kept.
// See README.md.
package com.veltetor.standin;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

public class GlStandIn {
	private static int s_lastTexture = 0;
	private static int s_boundTexture = 0;

	/** Each texture's minifying filter: GL's default, which needs mipmaps, until one is set. */
	public static final Map<Integer, Integer> minFilters = new HashMap<Integer, Integer>();

	public static GL10 create() {
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> {
					if (method.getName().equals("glGenTextures")) {
						int[] names = (int[]) args[1];
						for (int i = 0; i < (Integer) args[0]; ++i) {
							names[(Integer) args[2] + i] = ++s_lastTexture;
							minFilters.put(s_lastTexture, GL10.GL_NEAREST_MIPMAP_LINEAR);
						}
					} else if (method.getName().equals("glBindTexture")) {
						s_boundTexture = (Integer) args[1];
					} else if (method.getName().startsWith("glTexParameter")
							&& (Integer) args[1] == GL10.GL_TEXTURE_MIN_FILTER) {
						minFilters.put(s_boundTexture, ((Number) args[2]).intValue());
					}
					// Unlike GL, any call returning a primitive, such as glGetError, throws
					// NullPointerException here.
					return null;
				});
	}
}
