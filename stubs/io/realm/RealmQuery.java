// Stand-in for Realm's query (see Realm.java): filters the stored objects by a field's value.
package io.realm;

import java.util.List;
import java.util.Objects;

public class RealmQuery<E extends RealmObject> {
    private final List<E> objects;

    RealmQuery(List<E> objects) {
        this.objects = objects;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        objects.removeIf(object -> !Objects.equals(RealmResults.field(object, fieldName), value));
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(objects);
    }

    public E findFirst() {
        return objects.isEmpty() ? null : objects.get(0);
    }
}
