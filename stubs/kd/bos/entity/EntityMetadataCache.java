// Stand-in for the platform's metadata cache: the store is schemaless, so a type is its name.
package kd.bos.entity;

public class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityName) {
        return new MainEntityType(entityName);
    }
}
