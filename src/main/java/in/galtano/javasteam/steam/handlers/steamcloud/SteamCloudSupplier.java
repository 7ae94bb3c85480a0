/*
 * Implements g2.a_2 by storing a SteamCloud and an integer kind. a() returns
 * SteamCloud.createService(cloud) for kind 0 and SteamCloud.createHandler(cloud) for any other
 * kind.
 */
package in.galtano.javasteam.steam.handlers.steamcloud;

public final class SteamCloudSupplier implements g2.a_2 {

    public final int kind;

    public final SteamCloud cloud;

    public SteamCloudSupplier(SteamCloud cloud, int kind) {
        this.kind = kind;
        this.cloud = cloud;
    }

    @Override
    public final Object a() {
        return switch (kind) {
            case 0 -> SteamCloud.createService(cloud);
            default -> SteamCloud.createHandler(cloud);
        };
    }
}
