/*
 * Stand-in for the app's ticket server, which can't be had here: a small working replacement on
 * loopback, not the real server. Every answer is computed from stubs/tickets.txt and from the
 * members, sessions and orders made while it runs. Its payment page (BusTicketTrade.go) is a
 * billing stand-in that answers unpaid: no request marks an order paid, only a test's own call of
 * markPaid.
 *
 * It speaks plain HTTP/1.1 over a ServerSocket, one request a connection, rather than through
 * com.sun.net.httpserver, which refuses the path "//webregistrate.jsp" that RegisterActivity asks.
 *
 * Start: mvn -q test-compile exec:java -Dexec.args="[port [verCode [verName [apkFile]]]]"
 * (defaults 8080, the app's own version 1 and "1.0", and a small update file it makes).
 */
package stub;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketServer {

    private final ServerSocket socket;
    private final Thread accept;
    private final int verCode;
    private final String verName;
    private final byte[] apk;

    private final List<String[]> stations = new ArrayList<>(); // proxyId, stationId, name
    private final List<String[]> cities = new ArrayList<>(); // stationId, name
    private final List<String[]> buses = new ArrayList<>(); // sellStationId, city, routeId, routeName, departure, price, seats
    private final Map<String, String[]> members = new LinkedHashMap<>(); // mobile -> userid, password, name, idcard
    private final Map<String, String> sessions = new HashMap<>(); // session id -> mobile
    private final Map<String, JSONObject> orders = new LinkedHashMap<>();
    private final Map<String, Integer> sold = new HashMap<>(); // busId|date -> seats sold
    private final Random random = new Random();
    private int nextId = 1;

    /** One reply: status, content type and body. */
    private static class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    public TicketServer(int port, File data, int verCode, String verName, byte[] apk) throws IOException {
        this.verCode = verCode;
        this.verName = verName;
        this.apk = apk;
        for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|");
            if (line.startsWith("#") || f.length < 2) {
                continue;
            }
            String[] rest = Arrays.copyOfRange(f, 1, f.length);
            switch (f[0]) {
                case "station": stations.add(rest); break;
                case "city": cities.add(rest); break;
                case "bus": buses.add(rest); break;
                case "member": addMember(rest[0], rest[1], rest[2], rest[3]); break;
                default: throw new IOException("unknown record: " + line);
            }
        }
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        accept = new Thread(() -> {
            while (!socket.isClosed()) {
                try (Socket s = socket.accept()) {
                    s.setSoTimeout(10000);
                    serve(s);
                } catch (IOException | RuntimeException e) {
                    // a closed server, a broken connection or a malformed request: go on
                }
            }
        }, "ticket-server");
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** Returns once the server has stopped accepting: a request after it is refused. */
    public void stop() throws IOException {
        socket.close();
        try {
            accept.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Marks an order paid: for a test's own direct call only, never reached by a request. */
    public synchronized void markPaid(String orderId) throws JSONException {
        orders.get(orderId).put("Status", "1");
    }

    private void addMember(String mobile, String password, String name, String idcard) {
        members.put(mobile, new String[] {"M" + (nextId++), password, name, idcard});
    }

    private void serve(Socket s) throws IOException {
        InputStream in = new BufferedInputStream(s.getInputStream());
        String[] request = readLine(in).split(" ");
        Map<String, String> headers = new HashMap<>();
        for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
            int colon = h.indexOf(':');
            headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
        }
        byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
        String target = request[1];
        int q = target.indexOf('?');
        Map<String, String> p = params(q < 0 ? null : target.substring(q + 1));
        p.putAll(params(new String(body, StandardCharsets.UTF_8)));
        Reply reply;
        try {
            reply = handle(q < 0 ? target : target.substring(0, q), p, headers.get("cookie"));
        } catch (JSONException | RuntimeException e) {
            reply = new Reply(400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        OutputStream out = s.getOutputStream();
        out.write(("HTTP/1.1 " + reply.code + (reply.code == 200 ? " OK" : " Error") + "\r\nContent-Type: "
                + reply.type + "\r\nContent-Length: " + reply.body.length + "\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        out.write(reply.body);
        out.flush();
    }

    private synchronized Reply handle(String path, Map<String, String> p, String cookie) throws JSONException {
        path = path.replaceFirst("^/+", "");
        String sid = null;
        int semi = path.indexOf(";jsessionid=");
        if (semi >= 0) {
            sid = path.substring(semi + ";jsessionid=".length());
            path = path.substring(0, semi);
        }
        String method = p.getOrDefault("method", "");
        String member = sid == null ? null : sessions.get(sid);

        switch (path) {
            case "ver.json.jsp":
                return json(new JSONObject().put("verCode", String.valueOf(verCode)).put("verName", verName));
            case "iTN_Andriod.apk":
                return new Reply(200, "application/vnd.android.package-archive", apk);
            case "BusTicketInfo.go":
                if (method.equals("querySellStationInfo")) {
                    return stationList(p);
                } else if (method.equals("queryEndCity")) {
                    return cityList(p);
                } else if (method.equals("queryTicketInfo")) {
                    return ticketList(p);
                }
                break;
            case "BusTicketMember.go":
                return memberCall(method, p, member, sid);
            case "BusTicketOrder.go":
                if (member == null) {
                    return json(new JSONObject().put("success", "false").put("error", "timeout"));
                } else if (method.equals("saveOrder")) {
                    return saveOrder(new JSONObject(p.get("record")), member);
                } else if (method.equals("showOrderByCust")) {
                    return orderList(p);
                } else if (method.equals("getOrderStatus")) {
                    JSONObject order = orders.get(p.get("orderId"));
                    return json(order == null ? new JSONObject().put("error", "no such order")
                            : new JSONObject().put("status", order.getString("Status")));
                }
                break;
            case "BusTicketTrade.go":
                return payPage(p.get("orderId"), cookie);
            case "servlet/CallBack":
                return html("支付结果", "<p>未收到支付，订单仍未支付。</p>");
            case "webregistrate.jsp":
                return html("会员注册", "<form method=\"post\" action=\"BusTicketMember.go?method=saveMember\">"
                        + "手机号码<input name=\"mobile\"> 密码<input type=\"password\" name=\"password\">"
                        + " 姓名<input name=\"name\"> 身份证号<input name=\"idcard\"><input type=\"submit\" value=\"注册\"></form>");
            case "findPasw.jsp":
                return html("找回密码", "<form method=\"post\" action=\"BusTicketMember.go?method=ResetPwd\">"
                        + "手机号码<input name=\"mobile\"> 身份证号<input name=\"idcard\">"
                        + " 新密码<input type=\"password\" name=\"password\"><input type=\"submit\" value=\"重置\"></form>");
            case "modifyPasw.jsp":
                return html("修改密码", member == null ? "<p>会话已过期，请重新登录。</p>"
                        : "<form method=\"post\" action=\"BusTicketMember.go;jsessionid=" + sid + "?method=ModifyPwd\">"
                        + "原密码<input type=\"password\" name=\"oldPassword\"> 新密码<input type=\"password\" name=\"password\">"
                        + "<input type=\"submit\" value=\"保存\"></form>");
            default:
                break;
        }
        return new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private Reply stationList(Map<String, String> p) throws JSONException {
        String query = p.getOrDefault("query", "");
        List<JSONObject> all = new ArrayList<>();
        for (String[] s : stations) {
            if (s[2].contains(query)) {
                all.add(new JSONObject().put("ProxyId", s[0]).put("SellStationId", s[1]).put("SellStationName", s[2]));
            }
        }
        return json(page(all, p));
    }

    private Reply cityList(Map<String, String> p) throws JSONException {
        String query = p.getOrDefault("query", "");
        List<JSONObject> all = new ArrayList<>();
        for (String[] c : cities) {
            if (c[1].contains(query)) {
                all.add(new JSONObject().put("Name", c[1]));
            }
        }
        return json(page(all, p));
    }

    private Reply ticketList(Map<String, String> p) throws JSONException {
        String date = p.get("pszBusdate");
        boolean onSale = !LocalDate.parse(date).isBefore(LocalDate.now());
        List<JSONObject> all = new ArrayList<>();
        for (String[] b : buses) {
            if (b[0].equals(p.get("pszSellStationId")) && b[1].equals(p.get("endName"))) {
                String[] station = find(stations, 1, b[0]);
                all.add(new JSONObject().put("busId", busId(b)).put("busDate", date).put("busStartTime", b[4])
                        .put("sellStationId", b[0]).put("sellStationName", station[2])
                        .put("stationId", find(cities, 1, b[1])[0]).put("stationName", b[1])
                        .put("fullPrice", b[5]).put("saleSeatQuantity", String.valueOf(seatsLeft(b, date)))
                        .put("proxyId", station[0]).put("routeId", b[2]).put("routeName", b[3]));
            }
        }
        return json(page(all, p).put("sellStatus", onSale ? "1" : "0").put("status", all.isEmpty() ? "1" : "0"));
    }

    private Reply memberCall(String method, Map<String, String> p, String member, String sid) throws JSONException {
        String mobile = p.get("mobile");
        String[] m = mobile == null ? null : members.get(mobile);
        String password = p.getOrDefault("password", "");
        if (method.equals("login")) {
            if (m == null || !m[1].equals(password)) {
                return json(new JSONObject().put("success", "false").put("error", "手机号码或密码错误"));
            }
            String newSid = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            sessions.put(newSid, mobile);
            return json(new JSONObject().put("success", "true").put("sessionid", newSid).put("userid", m[0])
                    .put("username", m[2]).put("mobile", mobile).put("idcard", m[3]));
        } else if (method.equals("saveMember")) {
            if (m != null || mobile == null || mobile.isEmpty() || password.isEmpty()) {
                return html("会员注册", "<p>注册失败：手机号码已注册或信息不全。</p>");
            }
            addMember(mobile, password, p.getOrDefault("name", ""), p.getOrDefault("idcard", ""));
            return html("会员注册", "<p>注册成功。</p>");
        } else if (method.equals("ResetPwd")) {
            boolean ok = m != null && m[3].equals(p.get("idcard")) && !password.isEmpty();
            if (ok) {
                m[1] = password;
            }
            return html("找回密码", ok ? "<p>密码已重置。</p>" : "<p>手机号码与身份证号不符。</p>");
        } else if (method.equals("ModifyPwd")) {
            String[] self = member == null ? null : members.get(member);
            boolean ok = self != null && self[1].equals(p.get("oldPassword")) && !password.isEmpty();
            if (ok) {
                self[1] = password;
            }
            return html("修改密码", ok ? "<p>密码已修改。</p>" : "<p>原密码错误或会话已过期。</p>");
        }
        return new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private Reply saveOrder(JSONObject record, String mobile) throws JSONException {
        String date = record.getString("busDate");
        String[] bus = find(buses, -1, record.getString("busId"));
        int full = record.getInt("fullTicketCount");
        int child = record.getInt("childrenTicketCount");
        int left = seatsLeft(bus, date);
        if (full + child > left) {
            return json(new JSONObject().put("success", "false").put("error", "余票不足，仅剩" + left + "张"));
        }
        int first = sold.getOrDefault(busId(bus) + "|" + date, 0);
        sold.put(busId(bus) + "|" + date, first + full + child);
        JSONArray seats = new JSONArray();
        StringBuilder seatList = new StringBuilder();
        for (int i = 1; i <= full + child; i++) {
            seats.put(new JSONObject().put("No", String.valueOf(first + i)));
            seatList.append(i > 1 ? "," : "").append(first + i);
        }
        String id = "D" + date.replace("-", "") + String.format("%04d", nextId++);
        String pass = String.format("%06d", random.nextInt(1000000));
        orders.put(id, new JSONObject().put("MemberId", members.get(mobile)[0])
                .put("BusTime", date + " " + bus[4]).put("SellStationName", find(stations, 1, bus[0])[2])
                .put("EndStationName", bus[1]).put("FullPrice", bus[5]).put("BusId", busId(bus))
                .put("FullTicketCount", full).put("ChildrenTicketCount", child)
                .put("OrderId", id).put("Status", "0")
                .put("OperatorTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
                .put("Pass", pass).put("SeatList", seatList.toString()));
        return json(new JSONObject().put("ID", id).put("Pass", pass).put("Seats", seats));
    }

    private Reply orderList(Map<String, String> p) throws JSONException {
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject order : orders.values()) {
            if (order.getString("MemberId").equals(p.get("memberId"))) {
                mine.add(order);
            }
        }
        return json(page(mine, p));
    }

    private Reply payPage(String orderId, String cookie) throws JSONException {
        String sid = cookie == null ? "" : cookie.replaceFirst(".*JSESSIONID=([^;]*).*", "$1");
        JSONObject order = orderId == null ? null : orders.get(orderId);
        if (order == null || !sessions.containsKey(sid)) {
            return html("在线支付", "<p>订单不存在或会话已过期。</p>");
        }
        double amount = (order.getInt("FullTicketCount") + order.getInt("ChildrenTicketCount"))
                * Double.parseDouble(order.getString("FullPrice"));
        return html("在线支付", "<p>订单号：" + orderId + "<br>" + order.getString("BusTime") + " "
                + order.getString("SellStationName") + "-" + order.getString("EndStationName")
                + "<br>金额：" + amount + "元</p><p>支付服务暂不可用（收银台替身，不会扣款）。</p>"
                + "<a href=\"servlet/CallBack?orderId=" + orderId + "\">返回</a>");
    }

    private static JSONObject page(List<JSONObject> all, Map<String, String> p) throws JSONException {
        int start = Integer.parseInt(p.getOrDefault("start", "0"));
        int limit = Integer.parseInt(p.getOrDefault("limit", "20"));
        JSONArray rows = new JSONArray();
        for (int i = start; i < all.size() && i - start < limit; i++) {
            rows.put(all.get(i));
        }
        return new JSONObject().put("rows", rows).put("totalCount", all.size());
    }

    /** The record whose field at index (or, for -1, whose bus id) equals value. */
    private static String[] find(List<String[]> records, int index, String value) {
        for (String[] r : records) {
            if (value.equals(index < 0 ? busId(r) : r[index])) {
                return r;
            }
        }
        throw new IllegalArgumentException("unknown: " + value);
    }

    private static String busId(String[] bus) {
        return bus[2] + "-" + bus[4].replace(":", "");
    }

    private int seatsLeft(String[] bus, String date) {
        return Integer.parseInt(bus[6]) - sold.getOrDefault(busId(bus) + "|" + date, 0);
    }

    private static Map<String, String> params(String query) {
        Map<String, String> p = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new IOException("connection closed");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private static Reply json(JSONObject json) {
        return new Reply(200, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply html(String title, String body) {
        String page = "<html><head><meta charset=\"UTF-8\"><title>" + title + "</title></head><body>"
                + body + "</body></html>";
        return new Reply(200, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int verCode = args.length > 1 ? Integer.parseInt(args[1]) : 1;
        String verName = args.length > 2 ? args[2] : "1.0";
        byte[] apk = args.length > 3 ? Files.readAllBytes(new File(args[3]).toPath())
                : ("update package " + verName + "\n").getBytes(StandardCharsets.UTF_8);
        TicketServer server = new TicketServer(port, new File("stubs/tickets.txt"), verCode, verName, apk);
        System.out.println("Ticket server stand-in on http://localhost:" + server.getPort() + "/ (Ctrl-C stops it)");
        Thread.currentThread().join();
    }
}
