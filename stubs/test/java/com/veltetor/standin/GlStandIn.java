// Stand-in for the GPU: the GL10 that the GL thread hands MainRenderer. It draws nothing;
// glGenTextures hands out increasing texture names. See README.md.
package com.veltetor.standin;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

public class GlStandIn {
	private static int s_lastTexture = 0;

	public static GL10 create() {
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> {
					if (method.getName().equals("glGenTextures")) {
						int[] names = (int[]) args[1];
						for (int i = 0; i < (Integer) args[0]; ++i)
							names[(Integer) args[2] + i] = ++s_lastTexture;
					}
					return null;
				});
	}
}
