/*
 * Saves and restores a set of named state chunks as one JSON object in a UTF-8 file. Each chunk is
 * registered under its getID value; encode places each chunk's encoded value under that key, write
 * serialises the result, and load parses a file and hands each value back to the chunk registered
 * under the same key. Chunks must therefore be registered before load, and keys in the file with
 * no registered chunk are skipped.
 */
package ex.scanner.configuration;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ScannerState {
	
	public interface StateChunk {
		public String getID();
		public Object encode() throws JSONException, IOException;
		public void decode(Object object) throws IOException, JSONException;
	}
	
	private Map<String, StateChunk> chunks = new HashMap<String, StateChunk>();
	
	public static class StateDecodeException extends IOException {
		private static final long serialVersionUID = -1L;
		public StateDecodeException(String message) {
			super(message);
		}
		public StateDecodeException(String message, Throwable t) {
			super(message, t);
		}
	}
	
	public ScannerState(StateChunk[] stateChunks) {
		for (StateChunk chunk: stateChunks) {
			addChunk(chunk);
		}
	}
	
	public void addChunk(StateChunk chunk) {
		// A second chunk with an existing ID replaces the first.
		chunks.put(chunk.getID(), chunk);
	}
	
    public JSONObject encode() throws JSONException, IOException {
    	JSONObject res = new JSONObject();
    	// HashMap iteration means the key order in the written object is not fixed.
    	for (Map.Entry<String, StateChunk> entry: this.chunks.entrySet()) {
    		res.put(entry.getKey(), entry.getValue().encode());
    	}
    	return res;
    }

    public void write(File file) throws IOException, JSONException {
    	Writer writer = new BufferedWriter
        	(new OutputStreamWriter
        			(new FileOutputStream(file), "UTF8"));
    	// Closing the writer flushes the buffered UTF-8 output. It is closed even when encode or
    	// the write throws.
    	try {
    		encode().write(writer);
    	} finally {
    		writer.close();
    	}
    }
    
    public void load(File file) throws IOException, JSONException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF8"));
        try {
        JSONTokener tok = new JSONTokener(reader);
        JSONObject jObj = new JSONObject(tok);
        // getNames returns null for an empty object
        String[] names = JSONObject.getNames(jObj);
        if (names != null) {
        	for (String key: names) {
        		// decode runs only for keys present both in the file and in the registry; chunks
        		// missing from the file keep their current state.
        		if (this.chunks.containsKey(key)) {
	    			this.chunks.get(key).decode(jObj.get(key));
        		}
        	}
    	}
        } finally {
    	reader.close();
        }
    }


}
