/*
 * Stand-in for the payment gateway and recharge services that the app calls (the AEPS handler,
 * the SOAP app service and the recharge SOAP service), which cannot be had here. JDK only. It binds
 * 127.0.0.1, computes every answer from the request (decodes CData, checks the fields, works out
 * balances, fees and charges) and keeps what requests record (bank accounts, settlements, AEPS
 * transactions and customer balances, card payments, utility transactions, the agent's 2FA state)
 * in memory, per instance. Nothing persists; there is no login and no TLS.
 *
 *   POST /NPWAPI/AEPS1Service.ashx?&Method=1|101|7|8|9      bank tables, own accounts, settlement
 *   POST /NPWAPIWH/AEPS1Service.ashx?&Method=2|3|4|5|10|11  AEPS transactions and the agent's 2FA
 *   POST /NPWAPI/AppService.asmx                            SOAP 1.2, by REQTYPE
 *   POST /mRechargewsa/Service.asmx                         SOAP 1.2, MRCH / DRCH / PPB
 *
 * Run: java stubs/gateway/GatewayServer.java [port]   (default 8080; 0 picks a free port)
 * Settings (system properties): gateway.agentAadhaar, gateway.agentMobile, gateway.agentName.
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GatewayServer {
    /** BankID, IIN, name. */
    private static final String[][] BANKS = {
        {"1", "601001", "State Bank"}, {"2", "601002", "Union Bank"}, {"3", "601003", "Central Bank"},
        {"4", "601004", "Gramin Bank"}, {"5", "601005", "Co-operative Bank"}};
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyMMdd");
    private static final BigDecimal OPENING = new BigDecimal("10000.00");

    private record Reply(int status, String type, String body) {}
    private record Raw(String json) {}
    private record Account(int id, String bank, String acno, String ifsc) {}
    private record Settlement(String id, Account account, BigDecimal amt, String mode, BigDecimal charge, String date) {}
    private record Aeps(String id, String type, String bank, String uid, String cno, BigDecimal amt, BigDecimal fee,
                        String brno, String arno, String date, BigDecimal balance) {}
    private record Card(String id, String ccn, String name, String mobile, BigDecimal amt, String lat, String lng, String date) {}
    private record Utility(String id, String type, String opcode, String number, BigDecimal amt, String date) {}

    private final HttpServer server;
    private final String agentAadhaar = System.getProperty("gateway.agentAadhaar", "999912345678");
    private final String agentMobile = System.getProperty("gateway.agentMobile", "9876543210");
    private final String agentName = System.getProperty("gateway.agentName", "Agent Outlet");
    private final List<Account> accounts = new ArrayList<>();
    private final List<Settlement> settlements = new ArrayList<>();
    private final List<Aeps> aeps = new ArrayList<>();
    private final List<Card> cards = new ArrayList<>();
    private final List<Utility> utilities = new ArrayList<>();
    private final Map<String, BigDecimal> balances = new HashMap<>();
    private String pending2fa = "10";

    private GatewayServer(HttpServer server) {
        this.server = server;
    }

    public static GatewayServer start(int port) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            GatewayServer gateway = new GatewayServer(http);
            http.createContext("/", gateway::handle);
            http.start();
            return gateway;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) {
        GatewayServer gateway = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Gateway stand-in listening on http://127.0.0.1:" + gateway.port());
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply = dispatch(ex.getRequestMethod(), ex.getRequestURI().getPath(), ex.getRequestURI().getRawQuery(), body);
        } catch (RuntimeException e) {
            reply = new Reply(500, "text/plain", "Server error: " + e);
        }
        byte[] bytes = reply.body().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.type() + "; charset=utf-8");
        ex.sendResponseHeaders(reply.status(), bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized Reply dispatch(String verb, String path, String rawQuery, String body) {
        if (!verb.equals("POST")) return new Reply(404, "text/plain", "Not found: " + verb + " " + path);
        Map<String, String> query = parseQuery(rawQuery);
        if (path.equalsIgnoreCase("/NPWAPI/AEPS1Service.ashx")) return aepsAccounts(query, body);
        if (path.equalsIgnoreCase("/NPWAPIWH/AEPS1Service.ashx")) return aepsTransaction(query, body);
        if (path.equalsIgnoreCase("/NPWAPI/AppService.asmx")) return soap(body, appService(body));
        if (path.equalsIgnoreCase("/mRechargewsa/Service.asmx")) return soap(body, recharge(body));
        return new Reply(404, "text/plain", "Not found: " + path);
    }

    // ---- /NPWAPI/AEPS1Service.ashx: bank tables, own bank accounts, fund settlement ----

    private Reply aepsAccounts(Map<String, String> query, String body) {
        String method = query.getOrDefault("Method", "");
        if (method.equals("1") || method.equals("101")) {
            String key = method.equals("1") ? "IIN" : "BankID";
            return json(arr(Arrays.stream(BANKS).map(b -> obj(key, new Raw(b[key.equals("IIN") ? 1 : 0]), "BankName", b[2])).toList()).json());
        }
        if (!method.equals("7") && !method.equals("8") && !method.equals("9")) return text("Invalid request: unknown Method '" + method + "'");
        Map<String, String> c = decodeCData(query, body);
        if (c == null) return text("Invalid request: CData is missing or is not Base64 JSON");
        if (c.get("Method") != null && !method.equals(c.get("Method"))) return json(result(null, "Method in CData does not match the request"));
        if (method.equals("7")) {
            String[] bank = bankBy(0, c.get("BKID"));
            String acno = str(c.get("ACNO")), ifsc = str(c.get("IFSC"));
            if (bank == null) return json(result(null, "Unknown bank id '" + str(c.get("BKID")) + "'"));
            if (!acno.matches("\\d{9,18}")) return json(result(null, "Account number must be 9 to 18 digits"));
            if (!ifsc.matches("[A-Z]{4}0[A-Z0-9]{6}")) return json(result(null, "Invalid IFSC code '" + ifsc + "'"));
            for (Account a : accounts) {
                if (a.bank().equals(bank[2]) && a.acno().equals(acno)) return json(result(null, "Bank account already added"));
            }
            Account account = new Account(accounts.size() + 1, bank[2], acno, ifsc);
            accounts.add(account);
            return json(result("Bank account " + mask(acno) + " with " + bank[2] + " added", null));
        }
        Account account = null;
        for (Account a : accounts) if (String.valueOf(a.id()).equals(str(c.get("BKID")).trim())) account = a;
        BigDecimal amt = amount(c.get("SAMT"));
        String mode = str(c.get("TRMD")).trim().toUpperCase();
        if (account == null) return json(result(null, "Unknown agent bank account '" + str(c.get("BKID")) + "'"));
        if (amt == null) return json(result(null, "Settlement amount must be a number greater than 0"));
        if (!mode.equals("IMPS") && !mode.equals("NEFT")) return json(result(null, "Unknown payment mode '" + str(c.get("TRMD")) + "'"));
        BigDecimal charge = mode.equals("IMPS") ? money(new BigDecimal("5").add(amt.multiply(new BigDecimal("0.001")))) : new BigDecimal("2.50");
        if (method.equals("8")) return json(result(charge.toPlainString(), null));
        Settlement s = new Settlement("STL" + (settlements.size() + 1), account, amt, mode, charge, now());
        settlements.add(s);
        return json(result("Settlement of Rs " + amt + " by " + mode + " to " + account.bank() + " " + mask(account.acno())
            + " accepted, reference " + s.id() + ", charge Rs " + charge, null));
    }

    private static String result(String success, String error) {
        return obj("Success", success, "Error", error);
    }

    // ---- /NPWAPIWH/AEPS1Service.ashx: AEPS transactions and the agent's 2FA ----

    private Reply aepsTransaction(Map<String, String> query, String body) {
        String method = query.getOrDefault("Method", "");
        if (!List.of("2", "3", "4", "5", "10", "11").contains(method)) return text("Invalid request: unknown Method '" + method + "'");
        Map<String, String> c = decodeCData(query, body);
        if (c == null) return text("Invalid request: CData is missing or is not Base64 JSON");
        String uid = str(c.get("UID")).trim(), cno = str(c.get("CNO")).trim();
        if (c.get("Method") != null && !method.equals(c.get("Method"))) return aepsError("Method in CData does not match the request");
        if (!uid.matches("\\d{12}")) return aepsError("Aadhaar number must be 12 digits");
        if (!cno.matches("\\d{10}")) return aepsError("Mobile number must be 10 digits");
        if (str(c.get("RDCI")).isBlank()) return aepsError("Fingerprint data (RDCI) is missing");
        if (method.equals("10") || method.equals("11")) {
            if (!method.equals(pending2fa)) return aepsError("2FA method " + method + " is not pending (pending: " + pending2fa + ")");
            if (!uid.equals(agentAadhaar) || !cno.equals(agentMobile)) return aepsError("Aadhaar number or mobile does not match the agent's");
            pending2fa = method.equals("10") ? "11" : "0";
            return json(obj("Success", method.equals("10") ? "Agent 2FA registration successful" : "Agent 2FA authentication successful", "Error", null, "TrnID", null));
        }
        String[] bank = bankBy(1, c.get("BIN"));
        if (bank == null) return aepsError("Unknown bank IIN '" + str(c.get("BIN")) + "'");
        BigDecimal amt = amount(c.get("AMT"));
        boolean debit = method.equals("2") || method.equals("5");
        if (debit && amt == null) return aepsError("Amount must be a number greater than 0");
        BigDecimal balance = balances.computeIfAbsent(uid, u -> OPENING);
        if (debit && amt.compareTo(balance) > 0) return aepsError("Insufficient balance");
        if (!debit) amt = BigDecimal.ZERO.setScale(2);
        balance = balance.subtract(amt);
        balances.put(uid, balance);
        String type = switch (method) { case "2" -> "Cash Withdraw"; case "3" -> "Balance Enquiry"; case "4" -> "Mini Statement"; default -> "Aadhaar Pay"; };
        BigDecimal fee = debit ? amt.multiply(new BigDecimal("0.01")).min(new BigDecimal("15")) : BigDecimal.ZERO;
        int n = aeps.size() + 1;
        String day = LocalDateTime.now().format(DAY);
        String statement = method.equals("4") ? miniStatement(uid, balance) : null;
        Aeps t = new Aeps("AEPS" + n, type, bank[2], uid, cno, amt, money(fee), day + String.format("%06d", n),
            day + uid.substring(8) + String.format("%02d", n % 100), now(), balance);
        aeps.add(t);
        String success = switch (method) {
            case "3" -> "Balance Enquiry successful. Available balance Rs " + balance;
            case "4" -> statement;
            default -> type + " of Rs " + amt + " successful. Available balance Rs " + balance;
        };
        return json(obj("Success", success, "Error", null, "TrnID", t.id()));
    }

    private String miniStatement(String uid, BigDecimal balance) {
        StringBuilder html = new StringBuilder("<table border=\"1\"><tr><th colspan=\"4\">Mini Statement ")
            .append(mask(uid)).append(", balance Rs ").append(balance)
            .append("</th></tr><tr><th>Date</th><th>Type</th><th>Amount</th><th>Balance</th></tr>");
        int rows = 0;
        for (Aeps t : aeps) {
            if (!t.uid().equals(uid)) continue;
            html.append("<tr><td>").append(t.date()).append("</td><td>").append(t.type()).append("</td><td>")
                .append(t.amt()).append("</td><td>").append(t.balance()).append("</td></tr>");
            rows++;
        }
        if (rows == 0) html.append("<tr><td colspan=\"4\">No transactions</td></tr>");
        return html.append("</table>").toString();
    }

    private static Reply aepsError(String error) {
        return json(obj("Success", null, "Error", error, "TrnID", null));
    }

    // ---- /NPWAPI/AppService.asmx (SOAP) ----

    private String appService(String xml) {
        String type = tag(xml, "REQTYPE");
        switch (type) {
            case "NPWAGABL": {
                if (accounts.isEmpty()) return mr(1, "No bank account added");
                List<String> rows = new ArrayList<>();
                for (Account a : accounts) rows.add(obj("BKID", a.id(), "BKNM", a.bank() + " " + mask(a.acno())));
                return mr(0, rows.size() == 1 ? new Raw(rows.get(0)) : arr(rows));
            }
            case "NPWAAEPSTRD": {
                String tid = tag(xml, "TID").trim();
                for (Aeps t : aeps) {
                    if (!t.id().equals(tid)) continue;
                    return mr(0, new Raw(obj("AMT", t.amt(), "CCF", t.fee(), "FRNM", agentName,
                        "TRNID", t.id(), "ARNO", t.arno(), "TRNTYP", t.type(), "TRNDATE", t.date(), "BKNM", t.bank(),
                        "CMOBNO", t.cno(), "UIDVID", mask(t.uid()), "BRNO", t.brno(), "STATUS", "Success",
                        "ABL", t.balance())));
                }
                return mr(1, "Transaction '" + tid + "' not found");
            }
            case "NPWASC":
                return mr(0, "Session closed");
            case "NPWAIPCCBP": {
                String ccn = tag(xml, "CCN").trim(), name = tag(xml, "CCNM").trim(), mobile = tag(xml, "CMOBNO").trim();
                BigDecimal amt = amount(tag(xml, "AMT"));
                if (!ccn.matches("\\d{15,16}")) return mr(1, "Card number must be 15 or 16 digits");
                if (name.length() < 3) return mr(1, "Card holder name must have at least 3 characters");
                if (!mobile.matches("\\d{10}")) return mr(1, "Mobile number must be 10 digits");
                if (amt == null) return mr(1, "Amount must be a number greater than 0");
                Card card = new Card("CC" + (cards.size() + 1), mask(ccn), name, mobile, amt, tag(xml, "LAT").trim(), tag(xml, "LNG").trim(), now());
                cards.add(card);
                return mr(0, "Card bill payment of Rs " + amt + " for " + card.ccn() + " accepted, reference " + card.id());
            }
            case "NPWA2FAST":
                return mr(0, new Raw(obj("AANO", agentAadhaar, "MOB", agentMobile, "METHOD", pending2fa)));
            case "NPWAAEPSRPT":
                return report(aeps.stream().map(t -> obj("TRNID", t.id(),
                    "TRNDATE", t.date(), "TRNTYP", t.type(), "BKNM", t.bank(), "UIDVID", mask(t.uid()), "CMOBNO", t.cno(),
                    "AMT", t.amt(), "STATUS", "Success")).toList());
            case "NPWACCRPT":
                return report(cards.stream().map(c -> obj("TRNID", c.id(), "TRNDATE", c.date(), "CCN", c.ccn(), "CCNM", c.name(),
                    "CMOBNO", c.mobile(), "AMT", c.amt(), "STATUS", "Success")).toList());
            case "NPWAUTRPT":
                return report(utilities.stream().map(u -> obj("TRNID", u.id(), "TRNDATE", u.date(), "TRNTYP", u.type(),
                    "OPCODE", u.opcode(), "CMOBNO", u.number(), "AMT", u.amt(), "STATUS", "Success")).toList());
            default:
                return mr(1, type.isEmpty() ? "Invalid request: REQTYPE is missing" : "Invalid request: unknown REQTYPE '" + type + "'");
        }
    }

    private static String report(List<String> rows) {
        return rows.isEmpty() ? mr(1, "No Record Found") : mr(0, arr(rows));
    }

    // ---- /mRechargewsa/Service.asmx (SOAP) ----

    private String recharge(String xml) {
        String req = tag(xml, "REQTYPE");
        String type = switch (req) { case "MRCH" -> "Prepaid"; case "DRCH" -> "DTH"; case "PPB" -> "Postpaid"; default -> null; };
        if (type == null) return mr(1, req.isEmpty() ? "Invalid request: REQTYPE is missing" : "Invalid request: unknown REQTYPE '" + req + "'");
        String opcode = tag(xml, "OPCODE").trim();
        String number = tag(xml, req.equals("DRCH") ? "CID" : "CMOBNO").trim();
        BigDecimal amt = amount(tag(xml, "AMT"));
        if (opcode.isEmpty()) return mr(1, "Operator code is missing");
        if (req.equals("DRCH") ? number.isEmpty() : !number.matches("\\d{10}")) {
            return mr(1, req.equals("DRCH") ? "Customer id is missing" : "Customer mobile number must be 10 digits");
        }
        if (amt == null) return mr(1, "Amount must be a number greater than 0");
        Utility u = new Utility("RC" + (utilities.size() + 1), type, opcode, number, amt, now());
        utilities.add(u);
        return mr(0, type + " payment of Rs " + amt + " for " + number + " (" + opcode + ") successful, reference " + u.id());
    }

    // ---- SOAP, JSON and decoding helpers ----

    private static String mr(int code, Object msg) {
        return obj("MRRESP", new Raw(obj("STCODE", code, "STMSG", msg)));
    }

    /**
     * Wraps the MRRESP JSON in a SOAP 1.2 answer named after the request's body element. '<', '>'
     * and '&' occur only inside JSON strings, so they become \\u escapes and the XML stays whole.
     */
    private static Reply soap(String request, String json) {
        Matcher m = Pattern.compile("<(?:[\\w.-]+:)?Body[^>]*>\\s*<([\\w.-]+)").matcher(request);
        String method = m.find() ? m.group(1) : "Service";
        return new Reply(200, "application/soap+xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body>"
            + "<" + method + "Response xmlns=\"http://gateway.example/\"><" + method + "Result>"
            + json.replace("&", "\\u0026").replace("<", "\\u003c").replace(">", "\\u003e")
            + "</" + method + "Result></" + method + "Response></soap:Body></soap:Envelope>");
    }

    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        if (!m.find()) return "";
        return m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    private static Reply json(String body) {
        return new Reply(200, "application/json", body);
    }

    private static Reply text(String body) {
        return new Reply(200, "text/plain", body);
    }

    /** A JSON object from pairs: Raw and plain numbers as they are, amounts (BigDecimal) and text quoted. */
    private static String obj(Object... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            if (i > 0) sb.append(',');
            sb.append(quote((String) kv[i])).append(':');
            Object v = kv[i + 1];
            sb.append(v == null ? "null" : v instanceof Raw r ? r.json() : v instanceof BigDecimal d ? quote(d.toPlainString())
                : v instanceof Number ? v.toString() : quote(v.toString()));
        }
        return sb.append('}').toString();
    }

    private static Raw arr(List<String> items) {
        return new Raw("[" + String.join(",", items) + "]");
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.append('"').toString();
    }

    /** Query pairs, percent-decoded without turning '+' into a space (Base64 rides in it raw). */
    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            map.put(percentDecode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : percentDecode(pair.substring(eq + 1)));
        }
        return map;
    }

    private static String percentDecode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static boolean isForm(String body) {
        return body.trim().startsWith("CData=") || body.contains("&CData=");
    }

    /** One field of an application/x-www-form-urlencoded body. */
    private static String formField(String body, String name) {
        for (String pair : body.trim().split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                try {
                    return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                } catch (IllegalArgumentException e) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * The CData of the request (the whole body, its form field, or the query's when the body is
     * empty): Base64 (newlines allowed) of a flat JSON object; null when it is neither.
     */
    private static Map<String, String> decodeCData(Map<String, String> query, String body) {
        String encoded = body.isBlank() ? query.get("CData") : isForm(body) ? formField(body, "CData") : body;
        if (encoded == null || encoded.isBlank()) return null;
        try {
            return parseFlatJson(new String(Base64.getMimeDecoder().decode(encoded.trim()), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A flat JSON object: every scalar kept as its text (numbers as written), JSON null as null. */
    private static Map<String, String> parseFlatJson(String s) {
        Map<String, String> map = new HashMap<>();
        int[] p = {skip(s, 0)};
        expect(s, p, '{');
        if (s.charAt(p[0]) == '}') return map;
        while (true) {
            String key = jsonString(s, p);
            expect(s, p, ':');
            String value;
            if (s.charAt(p[0]) == '"') value = jsonString(s, p);
            else {
                int start = p[0];
                while (p[0] < s.length() && ",}".indexOf(s.charAt(p[0])) < 0) p[0]++;
                value = s.substring(start, p[0]).trim();
                if (value.isEmpty() || value.startsWith("{") || value.startsWith("[")) throw new IllegalArgumentException("not a flat object");
                if (value.equals("null")) value = null;
            }
            map.put(key, value);
            p[0] = skip(s, p[0]);
            if (p[0] >= s.length()) throw new IllegalArgumentException("unterminated object");
            char ch = s.charAt(p[0]++);
            if (ch == '}') return map;
            if (ch != ',') throw new IllegalArgumentException("expected ','");
            p[0] = skip(s, p[0]);
        }
    }

    private static String jsonString(String s, int[] p) {
        expect(s, p, '"');
        StringBuilder sb = new StringBuilder();
        while (true) {
            if (p[0] >= s.length()) throw new IllegalArgumentException("unterminated string");
            char ch = s.charAt(p[0]++);
            if (ch == '"') break;
            if (ch != '\\') { sb.append(ch); continue; }
            char e = s.charAt(p[0]++);
            if (e == 'u') {
                sb.append((char) Integer.parseInt(s.substring(p[0], p[0] + 4), 16));
                p[0] += 4;
            } else {
                int k = "nrtbf".indexOf(e);
                sb.append(k < 0 ? e : "\n\r\t\b\f".charAt(k));
            }
        }
        p[0] = skip(s, p[0]);
        return sb.toString();
    }

    private static void expect(String s, int[] p, char ch) {
        if (p[0] >= s.length() || s.charAt(p[0]) != ch) throw new IllegalArgumentException("expected '" + ch + "'");
        p[0] = skip(s, p[0] + 1);
    }

    private static int skip(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        return i;
    }

    /** The bank row whose column (0 BankID, 1 IIN) equals the value, or null. */
    private static String[] bankBy(int column, String value) {
        for (String[] b : BANKS) if (b[column].equals(str(value).trim())) return b;
        return null;
    }

    /** A positive amount with two decimals, or null. */
    private static BigDecimal amount(String s) {
        try {
            BigDecimal v = new BigDecimal(str(s).trim());
            return v.signum() > 0 ? money(v) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static BigDecimal money(BigDecimal v) {
        return v.setScale(2, RoundingMode.HALF_UP);
    }

    private static String mask(String digits) {
        return "X".repeat(Math.max(0, digits.length() - 4)) + digits.substring(Math.max(0, digits.length() - 4));
    }

    private static String str(String s) {
        return s == null ? "" : s;
    }

    private static String now() {
        return LocalDateTime.now().format(DATE);
    }
}
