/*
 * Holds a host, version, signature and seed. The constructor fixes version at 1 and takes a fixed
 * seed for two host and version pairs, otherwise a random one.
 */
package unnamed;

import java.util.Random;

public final class KeyGenerator {
	
	private String host;
	private int version;
	private String signature;
	private int seed;
	
	public KeyGenerator(String host, int softwareId) {
		this.host = host;
		this.version = 1;
		KeyGenerator g = this;
		if (g.host.equals("maker.example") && g.version == 1) {
			g.seed = 475;
		} else if (g.host.equals("partner.example") && g.version == 2) {
			g.seed = 233;
		} else {
			g.seed = new Random().nextInt();
		}
	}
	
	public final void setSignature(String sig) {
		signature = sig;
	}
	
	public final int getVersion() {
		return version;
	}
	
	public final String getHost() {
		return host;
	}
	
	public final String getSignature() {
		return signature;
	}
	
	public final int getSeed() {
		return seed;
	}
}
