/*
 * STAND-IN: the components that the application server stand-in (AppServer.java) runs. They are
 * not the real server's; each answer is computed from the request it gets.
 *
 * USYSHTTP.WRDEXEC (every server page of WRDServlet): an HTML page naming the page (COMP,
 * OPERATION), the session, the input fields, the cookies and the uploaded files. Input fields
 * with these reserved names steer the response, so that each response path can be reached:
 *   set_status=404          HTTP status (slot 2); a negative one, e.g. -404, is an error
 *   set_reason=text         HTTP status reason (slot 3)
 *   set_header=Name:Value   a response header (slot 5)
 *   set_cookie=name:value   a response cookie (slot 6)
 *   set_session=NEW|RENEW|CLOSE, set_attribute=name:value, delete_attribute=name,
 *   activate=PAGE.operation the X_USERVER_SESSION_COMMANDS action set
 *   set_content=type        the content type; a type that is not text/ gives binary output
 *                           (slot 10): the first uploaded file, or else the field "data"
 *   resource=name           resource data (slot 10) named name, to fetch by /_GET_RESOURCE_
 * USOAPDRV.USOAPIN (SRDServlet): a SOAP reply naming the first element of the request's Body
 *   and echoing its text; a Body element named "fault" is answered with a SOAP fault and the odd
 *   status 1.
 * Any other component (the network library's Component): operation ADD adds the 4-byte integer
 *   parameters (an instance from NewInstance keeps a running total), ECHO returns the string
 *   parameters; any other operation answers return code -1.
 */
package appserver;

import com.elnetec.uniface.utils.Base64;
import com.elnetec.uniface.utils.Trx;
import com.elnetec.uniface.utils.UnifaceList;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Components
{
   private static final int FID_POLY = 9;
   private static final int FID_PARAM = 11;
   private static final int TRX_SVTABID = 7;
   private static final int TRX_INSTANCE = 7;
   private static final int TRX_ACTPARAMS = 23;
   private static final int TRX_ACTSRVID = 24;
   /** The field ID of the parameters in a reply. */
   private static final int FID_REPLY = 1;

   private final Map<String, Integer> instances = new HashMap<String, Integer>();
   private int nextInstance = 1;

   /** A received activation: fields by ID and type, the activation name and its parameters. */
   private static class Request
   {
      final byte[] raw;
      final Map<Integer, byte[]> fields = new HashMap<Integer, byte[]>();
      String name = "";
      final List<Integer> slots = new ArrayList<Integer>();
      final List<byte[]> params = new ArrayList<byte[]>();
      int pos = 32; // after the 24-byte header and two status values

      Request(byte[] raw)
      {
         this.raw = raw;
         while (pos < raw.length && raw[pos] != 0)
         {
            int length = vlong() - 1;
            int key = vlong();
            if (key == (TRX_ACTPARAMS << 4 | FID_PARAM))
            {
               int end = pos;
               while (raw[end] != 0)
                  end++;
               name = new String(raw, pos, end - pos, StandardCharsets.UTF_8);
               pos = end + 1;
               while (pos < raw.length && raw[pos] != 0)
               {
                  int plength = vlong() - 1;
                  int slot = vlong() >> 4;
                  slots.add(slot);
                  params.add(slice(pos, plength));
                  pos += plength;
               }
               return;
            }
            fields.put(key, slice(pos, length));
            pos += length;
         }
      }

      private int vlong()
      {
         int value = 0;
         for (int shift = 0;; shift += 7)
         {
            int b = raw[pos++] & 255;
            value |= (b & 127) << shift;
            if (b < 128)
               return value;
         }
      }

      private byte[] slice(int from, int length)
      {
         byte[] part = new byte[length];
         System.arraycopy(raw, from, part, 0, length);
         return part;
      }

      byte[] param(int slot)
      {
         int index = slots.indexOf(slot);
         return index < 0 ? null : params.get(index);
      }

      String field(int id, int type)
      {
         byte[] value = fields.get(type << 4 | id);
         return value == null ? null : new String(value, StandardCharsets.UTF_8);
      }

      String before()
      {
         int dot = name.indexOf('.');
         return dot < 0 ? name : name.substring(0, dot);
      }

      String after()
      {
         return name.substring(name.indexOf('.') + 1);
      }
   }

   byte[] answer(byte[] message)
   {
      Request request = new Request(message);
      String component = request.field(FID_POLY, TRX_SVTABID);
      if (component != null && component.startsWith("SYSTEM_LIBRARY."))
         component = component.substring("SYSTEM_LIBRARY.".length());
      char kind = (char) message[2];
      if (kind == 's' && "USYSHTTP".equalsIgnoreCase(component) && "WRDEXEC".equalsIgnoreCase(request.after()))
         return serverPage(request);
      if (kind == 's' && "USOAPDRV".equalsIgnoreCase(component) && "USOAPIN".equalsIgnoreCase(request.after()))
         return soap(request);
      synchronized (instances)
      {
         if (kind == 'i')
         {
            String instance = "INST" + nextInstance++;
            instances.put(instance, 0);
            return reply(message, "ZSZ", 0, 0, instance, 1, new TreeMap<Integer, byte[]>());
         }
         if (kind == 'd')
         {
            String instance = request.field(FID_PARAM, TRX_INSTANCE);
            int code = instances.remove(instance) != null ? 0 : -1;
            return reply(message, "ZIZ", code, 0, null, -1, new TreeMap<Integer, byte[]>());
         }
         String instance = kind == 'a' ? request.before() : null;
         if (instance != null && !instances.containsKey(instance))
            return reply(message, "ZSZ", -1, 0, null, -1, new TreeMap<Integer, byte[]>());
         TreeMap<Integer, byte[]> out = new TreeMap<Integer, byte[]>();
         String operation = request.after();
         int code = 0;
         if (operation.equalsIgnoreCase("ADD"))
         {
            int sum = instance == null ? 0 : instances.get(instance);
            for (byte[] value : request.params)
               if (value.length == 4)
                  sum += (value[0] & 255) | (value[1] & 255) << 8 | (value[2] & 255) << 16 | value[3] << 24;
            if (instance != null)
               instances.put(instance, sum);
            out.put(1, new byte[] { (byte) sum, (byte) (sum >> 8), (byte) (sum >> 16), (byte) (sum >> 24) });
         }
         else if (operation.equalsIgnoreCase("ECHO"))
         {
            for (byte[] value : request.params)
               if (!new String(value, StandardCharsets.UTF_8).startsWith("ENCODING="))
                  out.put(out.size() + 1, value);
         }
         else
            code = -1;
         return reply(message, kind == 'a' ? "ZSZ" : "ZIZ", code, code, null, -1, out);
      }
   }

   /**
    * A reply: the request's header under a new ID, return code and driver error, the instance
    * and server ID fields where given, then the parameters field: each parameter with its slot as
    * type, a zero byte, the status (the driver error) and a zero byte.
    */
   private static byte[] reply(byte[] request, String id, int returnCode, int driverError, String instance,
         int serverID, TreeMap<Integer, byte[]> params)
   {
      ByteArrayOutputStream reply = new ByteArrayOutputStream();
      reply.write(AppServer.ascii(id), 0, 3);
      reply.write(request, 3, 21);
      writeInt(reply, returnCode);
      writeInt(reply, driverError);
      if (instance != null)
         writeField(reply, FID_PARAM, TRX_INSTANCE, AppServer.ascii(instance));
      if (serverID >= 0)
      {
         ByteArrayOutputStream value = new ByteArrayOutputStream();
         writeInt(value, serverID);
         writeField(reply, FID_PARAM, TRX_ACTSRVID, value.toByteArray());
      }
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      for (Map.Entry<Integer, byte[]> param : params.entrySet())
         writeField(body, FID_REPLY, param.getKey(), param.getValue());
      body.write(0);
      writeInt(body, driverError);
      body.write(0);
      writeVlong(reply, body.size() + 1);
      writeVlong(reply, TRX_ACTPARAMS << 4 | FID_PARAM);
      reply.write(body.toByteArray(), 0, body.size());
      return reply.toByteArray();
   }

   private static void writeField(ByteArrayOutputStream out, int id, int type, byte[] value)
   {
      writeVlong(out, value.length + 1);
      writeVlong(out, type << 4 | id);
      out.write(value, 0, value.length);
   }

   private static void writeVlong(ByteArrayOutputStream out, int value)
   {
      for (; value > 127; value >>= 7)
         out.write(128 | (value & 127));
      out.write(value);
   }

   private static void writeInt(ByteArrayOutputStream out, int value)
   {
      for (int i = 0; i < 4; i++)
         out.write(value >> (8 * i));
   }

   private static String text(byte[] bytes)
   {
      return bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8);
   }

   private static String html(String text)
   {
      return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
   }

   /** The items of a list as name and value; a nested list is flattened as "name.item". */
   private static void items(byte[] list, String prefix, List<String[]> result)
   {
      UnifaceList items = new UnifaceList(list);
      for (byte[] item = items.firstField(); item != null; item = items.nextField())
      {
         String name = UnifaceList.getIdName(item);
         if (name == null)
            result.add(new String[] { prefix + text(item), "" });
         else if (name.equals("querystring") || name.equals("SESSIONATTRIBUTES"))
            items(UnifaceList.getValue(item), prefix + name + ".", result);
         else
            result.add(new String[] { prefix + name, text(UnifaceList.getValue(item)) });
      }
   }

   private byte[] serverPage(Request request)
   {
      List<String[]> context = new ArrayList<String[]>();
      items(request.param(1), "", context);
      List<String[]> input = new ArrayList<String[]>();
      items(request.param(7), "", input);
      StringBuilder page = new StringBuilder("<html><head><title>");
      String comp = "";
      for (String[] item : context)
         if (item[0].equals("COMP"))
            comp = item[1];
      page.append(html(comp)).append("</title></head><body>\n<h1>").append(html(comp));
      for (String[] item : context)
         if (item[0].equals("OPERATION"))
            page.append('.').append(html(item[1]));
      page.append("</h1>\n<h2>Context</h2>\n<ul>\n");
      for (String[] item : context)
         if (!item[0].equals("SERVERVARIABLES"))
            page.append("<li>").append(html(item[0])).append(" = ").append(html(item[1])).append("</li>\n");
      page.append("</ul>\n<h2>Input</h2>\n<ul>\n");
      for (String[] item : input)
         page.append("<li>").append(html(item[0])).append(" = ").append(html(item[1])).append("</li>\n");
      page.append("</ul>\n<h2>Cookies</h2>\n<ul>\n");
      UnifaceList cookies = new UnifaceList(request.param(6));
      for (byte[] cookie = cookies.firstField(); cookie != null; cookie = cookies.nextField())
         page.append("<li>").append(html(String.valueOf(UnifaceList.getIdName(cookie)))).append(" = ")
               .append(html(text(UnifaceList.getValue(cookie)))).append("</li>\n");
      page.append("</ul>\n<h2>Files</h2>\n<ul>\n");
      byte[] firstFile = null;
      byte[] upload = request.param(9);
      if (upload != null)
      {
         UnifaceList files = new UnifaceList(Trx.deTrx(upload));
         while (!files.atEnd())
         {
            String field = text(files.nextField());
            int length = Integer.parseInt(text(files.nextField()));
            String type = text(files.nextField());
            byte[] data = files.nextField(length);
            files.nextField();
            if (firstFile == null)
               firstFile = data;
            page.append("<li>").append(html(field)).append(": ").append(length).append(" bytes of ")
                  .append(html(type)).append("</li>\n");
         }
      }
      page.append("</ul>\n");

      TreeMap<Integer, byte[]> out = new TreeMap<Integer, byte[]>();
      UnifaceList headers = new UnifaceList();
      UnifaceList respCookies = new UnifaceList();
      UnifaceList commands = new UnifaceList();
      UnifaceList setAttributes = new UnifaceList();
      UnifaceList deleteAttributes = new UnifaceList();
      String contentType = "text/html";
      for (String[] item : input)
      {
         String name = item[0];
         String value = item[1];
         int colon = value.indexOf(':');
         if (name.equals("set_status"))
            out.put(2, AppServer.ascii(value));
         else if (name.equals("set_reason"))
            out.put(3, AppServer.ascii(value));
         else if (name.equals("set_header") && colon > 0)
            headers.add(value.substring(0, colon), value.substring(colon + 1));
         else if (name.equals("set_cookie") && colon > 0)
         {
            UnifaceList properties = new UnifaceList();
            properties.add("value", value.substring(colon + 1));
            respCookies.add(value.substring(0, colon), properties);
         }
         else if (name.equals("set_session"))
            commands.add("CHANGESESSION", value);
         else if (name.equals("set_attribute") && colon > 0)
            setAttributes.add(value.substring(0, colon), value.substring(colon + 1));
         else if (name.equals("delete_attribute"))
            deleteAttributes.add(value);
         else if (name.equals("activate"))
            commands.add("WRDACTIVATE", value);
         else if (name.equals("set_content"))
            contentType = value;
         else if (name.equals("resource"))
         {
            byte[] content = AppServer.ascii("Resource " + value + " of " + comp);
            UnifaceList resources = new UnifaceList();
            resources.add(value);
            resources.add(content.length);
            resources.add("text/plain");
            resources.add(content);
            out.put(10, Trx.trx(resources.getBytes()));
            page.append("<p><a href=\"_GET_RESOURCE_?name=").append(html(value)).append("\">")
                  .append(html(value)).append("</a></p>\n");
         }
      }
      if (setAttributes.getBytes().length > 0)
         commands.add("SETATTRIBUTES", setAttributes);
      if (deleteAttributes.getBytes().length > 0)
         commands.add("DELETEATTRIBUTES", deleteAttributes);
      if (commands.getBytes().length > 0)
         headers.add("X_USERVER_SESSION_COMMANDS", Base64.encodeBytes(commands.getBytes(), 0, commands.getBytes().length, false));
      headers.add("Content-Type", contentType);
      out.put(5, headers.getBytes());
      if (respCookies.getBytes().length > 0)
         out.put(6, respCookies.getBytes());
      if (contentType.startsWith("text/"))
         out.put(8, page.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8));
      else
      {
         byte[] data = firstFile;
         for (String[] item : input)
            if (data == null && item[0].equals("data"))
               data = item[1].getBytes(StandardCharsets.UTF_8);
         out.put(10, Trx.trx(data == null ? new byte[0] : data));
      }
      return reply(request.raw, "ZIZ", 0, 0, null, -1, out);
   }

   private static final Pattern BODY_ELEMENT =
         Pattern.compile("<(?:\\w+:)?Body[^>]*>\\s*<((?:\\w+:)?(\\w+))[^>]*>(.*?)</\\1>", Pattern.DOTALL);

   private byte[] soap(Request request)
   {
      String envelope = text(request.param(1));
      Matcher matcher = BODY_ELEMENT.matcher(envelope);
      String name = matcher.find() ? matcher.group(2) : "";
      String content = name.length() > 0 ? matcher.group(3).replaceAll("<[^>]*>", " ").trim() : "";
      int status = name.equalsIgnoreCase("fault") || name.length() == 0 ? 1 : 0;
      String body = status == 0
            ? "<" + name + "Response><result>" + html(content) + "</result></" + name + "Response>"
            : "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + (name.length() == 0 ? "No Body element" : html(content))
                  + "</faultstring></soap:Fault>";
      String reply = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
            + body + "</soap:Body></soap:Envelope>";
      TreeMap<Integer, byte[]> out = new TreeMap<Integer, byte[]>();
      out.put(2, reply.getBytes(StandardCharsets.UTF_8));
      return reply(request.raw, "ZIZ", 0, status, null, -1, out);
   }
}
