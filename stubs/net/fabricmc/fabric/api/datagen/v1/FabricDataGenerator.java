// Stand-in for Fabric API's FabricDataGenerator; the mod registers no providers on it.
package net.fabricmc.fabric.api.datagen.v1;

public class FabricDataGenerator {
}
