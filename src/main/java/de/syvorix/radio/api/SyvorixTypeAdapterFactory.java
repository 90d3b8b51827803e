/*
 * Gson adapter factory that wraps the normal adapter for any type: reading loads the whole JSON
 * value as a tree, turns an object holding a key "1" into an array, and hands the result to the
 * delegate; writing passes straight through.
 */
package de.syvorix.radio.api;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Map;

public class SyvorixTypeAdapterFactory implements TypeAdapterFactory {

	@Override
	public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
		// getDelegateAdapter skips this factory, so the wrapper does not end up calling itself.
		final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
		final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
		
		return new TypeAdapter<T>() {
			@Override
			public void write(JsonWriter out, T value) throws IOException {
				delegate.write(out, value);
			}
			
			@Override
			public T read(JsonReader in) throws IOException {
				
				JsonElement je = elementAdapter.read(in);
				if (je.isJsonObject()) {
					JsonObject jsonObject = je.getAsJsonObject();
					
					if (jsonObject.has("1")) { // object with numbered keys is read as an array of its values
						JsonArray jsonArray = new JsonArray();
						// All entries are copied in the object's order whatever their keys, so
						// {"1":a,"2":b} becomes [a,b], and a key "0" or "x" beside "1" is included
						// too.
						for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
							JsonElement value = entry.getValue();
							jsonArray.add(value);
						}
						return delegate.fromJsonTree(jsonArray);
					} else {
						return delegate.fromJsonTree(jsonObject);
					}
					
					
				} else {
					return delegate.fromJsonTree(je);
				}
			}
		}.nullSafe();
		
	}
}
