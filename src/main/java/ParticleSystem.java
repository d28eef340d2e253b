import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * The particle effect over the play screen: a fixed pool of dots that drift one way across the
 * area. A dot that leaves the area or runs out of life comes back at a new place, so the effect
 * goes on for as long as it is updated.
 */
public final class ParticleSystem {
	// one row per dot: [x, y, vx, vy, life, size], in pixels and ticks
	public int[][] particles;
	private int maxSize, minLife, maxLife, minSize, width, height;
	private int minSpeed, maxSpeed, dirX, dirY, sway, color;
	private Random random = new Random();

	/**
	 * A dot's side is minSize..maxSize pixels and its life minLife..maxLife ticks; count is the
	 * pool size and width x height the area from (0, 0). Hue (0..359), saturation and value (in
	 * percent) give the colour of every dot. Each tick a dot moves minSpeed..maxSpeed pixels along
	 * (dirX, dirY), plus a random sideways drift of up to sway pixels.
	 */
	public ParticleSystem(int maxSize, int count, int minLife, int maxLife, int minSize, int width,
						  int height, int hue, int saturation, int value, int minSpeed,
						  int maxSpeed, int dirX, int dirY, int sway) {
		this.maxSize = maxSize;
		this.minLife = minLife;
		this.maxLife = maxLife;
		this.minSize = minSize;
		this.width = width;
		this.height = height;
		this.minSpeed = minSpeed;
		this.maxSpeed = maxSpeed;
		this.dirX = dirX;
		this.dirY = dirY;
		this.sway = sway;
		// hue, saturation and value to RGB: the six 60 degree sectors each order v, p, q and t
		int v = value * 255 / 100;
		int s = saturation * 255 / 100;
		int f = hue % 60;
		int p = v * (255 - s) / 255;
		int q = v * (255 - s * f / 60) / 255;
		int t = v * (255 - s * (60 - f) / 60) / 255;
		int[] rgb = {v, t, p, q, v, p, p, v, t, p, q, v, t, p, v, v, p, q};
		int sector = hue / 60 % 6 * 3;
		color = rgb[sector] << 16 | rgb[sector + 1] << 8 | rgb[sector + 2];
		particles = new int[count][6];
		for (int i = 0; i < count; i++) {
			respawn(particles[i]);
		}
	}

	public final void update() {
		for (int i = 0; i < particles.length; i++) {
			int[] dot = particles[i];
			dot[0] += dot[2];
			if (sway > 0) {
				dot[0] += random.nextInt(sway * 2 + 1) - sway;
			}
			dot[1] += dot[3];
			dot[4]--;
			if (dot[4] <= 0 || dot[0] < 0 || dot[0] >= width || dot[1] < 0 || dot[1] >= height) {
				respawn(dot);
			}
		}
	}

	public final void paint(Graphics g) {
		g.setClip(0, 0, width, height);
		g.setColor(color);
		for (int i = 0; i < particles.length; i++) {
			g.fillRect(particles[i][0], particles[i][1], particles[i][5], particles[i][5]);
		}
	}

	private void respawn(int[] dot) {
		int speed = minSpeed + random.nextInt(maxSpeed - minSpeed + 1);
		dot[0] = random.nextInt(width);
		dot[1] = random.nextInt(height);
		dot[2] = dirX * speed;
		dot[3] = dirY * speed;
		dot[4] = minLife + random.nextInt(maxLife - minLife + 1);
		dot[5] = minSize + random.nextInt(maxSize - minSize + 1);
	}
}
