package com.seldelix.game;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The game itself. GameView calls it on the GL thread, except Textures(false, n), which runs on the
 * loading worker, and the touch and activity calls, which come from the UI thread.
 */
public class GameLib {

	// The player's speed in pixels per second of game time.
	static final float PLAYER_SPEED = 300;

	// Each vertex is x and y in GL pixels (y up), then the texture's s and t.
	private static final String VERTEX_SHADER = "attribute vec4 a_Position;\n" + "uniform vec2 u_Screen;\n"
			+ "varying vec2 v_TexCoord;\n" + "void main() {\n" + "	v_TexCoord = a_Position.zw;\n"
			+ "	gl_Position = vec4(a_Position.xy / u_Screen * 2.0 - 1.0, 0.0, 1.0);\n" + "}\n";

	private static final String FRAGMENT_SHADER = "precision mediump float;\n" + "uniform sampler2D u_Texture;\n"
			+ "varying vec2 v_TexCoord;\n" + "void main() {\n" + "	gl_FragColor = texture2D(u_Texture, v_TexCoord);\n"
			+ "}\n";

	static NativeCalls nativeCalls;

	static int width, height;
	static AssetManager assetManager;
	static String path;

	private static final FloatBuffer quad = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder())
			.asFloatBuffer();

	// The decoded images of batches 1 to 5, until they are uploaded.
	static Bitmap[][] bitmaps = new Bitmap[6][];

	// Each texture is its GL name, width and height, in loading order.
	static final List<int[]> textures = new ArrayList<int[]>();

	static float playerX, playerY, targetX, targetY;

	static boolean paused = false;

	// The time of the last Update, or -1 when the next Update starts the game clock again.
	static double lastTime = -1;

	public static void InitCall(NativeCalls calls) {

		nativeCalls = calls;
	}

	public static void Init(int width, int height, AssetManager assetManager, String path) {

		Log.e("GameLib", "Init");
		GameLib.width = width;
		GameLib.height = height;
		GameLib.assetManager = assetManager;
		GameLib.path = path;

		GLES20.glViewport(0, 0, width, height);
		GLES20.glClearColor(0.1f, 0.1f, 0.2f, 1);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		int program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, Shader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
		GLES20.glAttachShader(program, Shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
		GLES20.glBindAttribLocation(program, 0, "a_Position");
		GLES20.glLinkProgram(program);
		GLES20.glUseProgram(program);
		GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "u_Screen"), width, height);
		GLES20.glEnableVertexAttribArray(0);

		// The textures of the surface before died with it.
		textures.clear();
		bitmaps = new Bitmap[6][];

		playerX = targetX = width / 2f;
		playerY = targetY = height / 2f;
		lastTime = -1;
	}

	private static int Shader(int type, String source) {

		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		return shader;
	}

	public static void Textures(boolean upload, int batch) {

		if (!upload) {

			String folder = "images/" + batch;
			try {
				String[] names = assetManager.list(folder);
				Bitmap[] decoded = new Bitmap[names.length];
				for (int i = 0; i < names.length; i++) {
					try (InputStream in = assetManager.open(folder + "/" + names[i])) {
						decoded[i] = BitmapFactory.decodeStream(in);
					}
				}
				bitmaps[batch] = decoded;
			} catch (IOException e) {
				Log.e("GameLib", "Textures " + folder, e);
			}
			return;
		}

		if (bitmaps[batch] == null) {
			return;
		}
		for (Bitmap bitmap : bitmaps[batch]) {

			int[] texture = new int[1];
			GLES20.glGenTextures(1, texture, 0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
			textures.add(new int[] { texture[0], bitmap.getWidth(), bitmap.getHeight() });
			bitmap.recycle();
		}
		bitmaps[batch] = null;
	}

	public static void RenderDefault(double time) {

		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
	}

	public static void Update(double time) {

		// A pause is not game time: the first Update after it only starts the clock again.
		if (!paused && lastTime >= 0) {

			float dx = targetX - playerX, dy = targetY - playerY;
			double distance = Math.sqrt(dx * dx + dy * dy);
			double step = PLAYER_SPEED * (time - lastTime);
			if (step >= distance) {
				playerX = targetX;
				playerY = targetY;
			} else {
				playerX += dx * step / distance;
				playerY += dy * step / distance;
			}
		}
		lastTime = time;
	}

	public static void Render(double time) {

		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		if (textures.isEmpty()) {
			return;
		}
		// The first texture is the background, the last the player. Touches have y down, GL y up.
		int[] background = textures.get(0), player = textures.get(textures.size() - 1);
		DrawQuad(background[0], 0, 0, width, height);
		DrawQuad(player[0], playerX - player[1] / 2f, height - playerY - player[2] / 2f, player[1], player[2]);
	}

	private static void DrawQuad(int texture, float x, float y, float w, float h) {

		quad.put(new float[] { x, y, 0, 1, x + w, y, 1, 1, x, y + h, 0, 0, x + w, y + h, 1, 0 }).position(0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
		GLES20.glVertexAttribPointer(0, 4, GLES20.GL_FLOAT, false, 0, quad);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}

	public static void Touch(int type, float x, float y, double time) {

		// 1 down, 2 up and 3 move aim the player at the finger; 4 cancel stops it where it is.
		if (type == 4) {
			targetX = playerX;
			targetY = playerY;
		} else {
			targetX = x;
			targetY = y;
		}
	}

	public static void Back() {

		paused = !paused;
		lastTime = -1;
	}

	public static void Pause() {

		paused = true;
		lastTime = -1;
	}

	public static void Resume() {

		paused = false;
		lastTime = -1;
	}

	public static void Destroy() {

		for (int[] texture : textures) {
			GLES20.glDeleteTextures(1, texture, 0);
		}
		textures.clear();
		bitmaps = new Bitmap[6][];
	}
}
