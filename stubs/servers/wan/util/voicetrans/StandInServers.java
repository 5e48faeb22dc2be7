package wan.util.voicetrans;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the servers the activity names, which can't be reached here: the Translator v3
 * service, the token service, the store page and the legacy client's OAuth and V2 Translate. It
 * listens on 127.0.0.1 only, HTTPS on 443 (with the build's certificate, found through
 * javax.net.ssl.trustStore) and HTTP on 80; stubs/hosts points the hosts at it. It translates word
 * by word through a short Korean-English word list. It knows no key, client id or secret: it
 * accepts any non-empty one that it is not told to refuse.
 */
public class StandInServers
{
	/** Keys that the translator and the token service answer with 401. */
	public static final Set<String>		refusedKeys		= ConcurrentHashMap.newKeySet();
	/** Keys in the order the translator and the token service were asked with. */
	public static final List<String>	keysSeen		= new CopyOnWriteArrayList<String>();
	/** When set, the legacy client's OAuth and V2 Translate both refuse. */
	public static volatile boolean		refuseLegacy;
	/** The N of "0.1.N" on the store page. */
	public static volatile int			storeVersion	= Integer.getInteger("store.version", 1);
	
	static final Map<String, String>	WORDS			= new HashMap<String, String>();
	static final Set<String>			legacyTokens	= ConcurrentHashMap.newKeySet();
	static boolean						started;
	
	static
	{
		String[] pairs = { "안녕하세요", "hello", "친구", "friend", "사랑", "love", "물", "water", "학교", "school",
				"감사합니다", "thank you", "오늘", "today", "날씨", "weather", "좋아요", "good", "집", "house", "고양이",
				"cat", "나는", "I" };
		for(int i = 0; i < pairs.length; i += 2)
			WORDS.put(pairs[i], pairs[i + 1]);
	}
	
	public static synchronized void start() throws Exception
	{
		if(started)
			return;
		
		String store = System.getProperty("javax.net.ssl.trustStore");
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try(FileInputStream in = new FileInputStream(store))
		{
			keys.load(in, password);
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(factory.getKeyManagers(), null, null);
		
		InetAddress local = InetAddress.getByName("127.0.0.1");
		HttpsServer https = HttpsServer.create(new InetSocketAddress(local, 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(context));
		https.createContext("/translate", StandInServers::translate);
		https.createContext("/sts/v1.0/issueToken", StandInServers::issueToken);
		https.createContext("/store/apps/details", StandInServers::storePage);
		https.createContext("/v2/OAuth2-13", StandInServers::legacyToken);
		https.start();
		
		HttpServer http = HttpServer.create(new InetSocketAddress(local, 80), 0);
		http.createContext("/V2/Ajax.svc/Translate", StandInServers::legacyTranslate);
		http.start();
		started = true;
	}
	
	static String translateWords(String text)
	{
		StringBuilder out = new StringBuilder();
		for(String word : text.trim().split("\\s+"))
			out.append(out.length() > 0 ? " " : "").append(WORDS.getOrDefault(word, word));
		return out.toString();
	}
	
	static boolean accepts(String key)
	{
		keysSeen.add(String.valueOf(key));
		return key != null && key.length() > 0 && !refusedKeys.contains(key);
	}
	
	static Map<String, String> parameters(String encoded)
	{
		Map<String, String> result = new HashMap<String, String>();
		for(String pair : (encoded == null ? "" : encoded).split("&"))
		{
			int equals = pair.indexOf('=');
			if(equals > 0)
				result.put(pair.substring(0, equals),
						URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
		}
		return result;
	}
	
	static String body(HttpExchange exchange) throws IOException
	{
		return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}
	
	static void answer(HttpExchange exchange, int status, String type, String text) throws IOException
	{
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
	
	static void translate(HttpExchange exchange) throws IOException
	{
		String text = JsonParser.parseString(body(exchange)).getAsJsonArray().get(0).getAsJsonObject().get("Text")
				.getAsString();
		if(!accepts(exchange.getRequestHeaders().getFirst("Ocp-Apim-Subscription-Key")))
		{
			answer(exchange, 401, "application/json",
					"{\"error\":{\"code\":401000,\"message\":\"The request is not authorized because credentials are missing or invalid.\"}}");
			return;
		}
		// Unlike the real Translator v3, which needs api-version and a to parameter in the query
		// and translates into the language asked for, this ignores the query and always answers in
		// English from the word list, leaving unknown words as they are: 고양이 물 gives cat water.
		answer(exchange, 200, "application/json", "[{\"translations\":[{\"text\":"
				+ new Gson().toJson(translateWords(text)) + ",\"to\":\"en\"}]}]");
	}
	
	static void issueToken(HttpExchange exchange) throws IOException
	{
		body(exchange);
		// The key is read only from the Subscription-Key query parameter, whereas the real token
		// service also takes it in the Ocp-Apim-Subscription-Key header; the token is a random
		// UUID here, not the JWT the real service returns.
		if(accepts(parameters(exchange.getRequestURI().getRawQuery()).get("Subscription-Key")))
			answer(exchange, 200, "text/plain", UUID.randomUUID().toString());
		else
			answer(exchange, 401, "application/json", "{\"statusCode\":401,\"message\":\"Access denied.\"}");
	}
	
	static void storePage(HttpExchange exchange) throws IOException
	{
		answer(exchange, 200, "text/html", "<html><body><div>Current Version</div><span class=\"version\">0.1."
				+ storeVersion + "</span></body></html>\n");
	}
	
	static void legacyToken(HttpExchange exchange) throws IOException
	{
		Map<String, String> form = parameters(body(exchange));
		String id = form.get("client_id"), secret = form.get("client_secret");
		if(refuseLegacy || id == null || id.isEmpty() || secret == null || secret.isEmpty())
		{
			answer(exchange, 400, "application/json", "{\"error\":\"invalid_client\"}");
			return;
		}
		String token = UUID.randomUUID().toString();
		// Tokens stay valid for the whole run here; the 600 seconds stated in the answer are never
		// enforced, unlike the real service.
		legacyTokens.add(token);
		answer(exchange, 200, "application/json", "{\"token_type\":\"http://schemas.xmlsoap.org/ws/2009/11/swt-token-profile-1.0\",\"access_token\":\""
				+ token + "\",\"expires_in\":\"600\",\"scope\":\"http://api.microsofttranslator.com\"}");
	}
	
	static void legacyTranslate(HttpExchange exchange) throws IOException
	{
		String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
		String text = parameters(exchange.getRequestURI().getRawQuery()).get("text");
		if(refuseLegacy || text == null || !legacyTokens.contains(authorization.replace("Bearer ", "")))
		{
			answer(exchange, 400, "text/plain", "ArgumentException: The received token is invalid or expired.");
			return;
		}
		answer(exchange, 200, "application/json", new Gson().toJson(translateWords(text)));
	}
}
