import com.mercury.td.vc_plugin.api.IVcPlugin;
import com.mercury.td.vc_plugin.api.IVcVersionInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

/**
 * Host example: stands in for the host program, which creates the plug-in and calls it through
 * IVcPlugin. Reads one call a line from standard input: the method name and its arguments separated
 * by spaces, "-" for null, a comma-separated list for a Collection, true or false for a boolean.
 * Prints the result ("ok" for a void call), or "error: " and the CVcException's message.
 */
public class PluginHost
{
	public static void main(String[] args) throws Exception
	{
		IVcPlugin plugin = new CTdJavaPlugIn();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null)
		{
			String[] words = line.trim().split(" +");
			Method method = null;
			Method[] methods = IVcPlugin.class.getMethods();
			for (int i = 0; i < methods.length; i++)
			{
				if (methods[i].getName().equals(words[0]) && methods[i].getParameterCount() == words.length - 1)
					method = methods[i];
			}
			if (method == null)
			{
				System.out.println("error: no call " + line);
				continue;
			}
			Class[] types = method.getParameterTypes();
			Object[] values = new Object[types.length];
			for (int i = 0; i < types.length; i++)
			{
				String word = words[i + 1];
				if (word.equals("-"))
					values[i] = null;
				else if (types[i] == Collection.class)
					values[i] = new ArrayList(Arrays.asList(word.split(",")));
				else if (types[i] == boolean.class)
					values[i] = Boolean.valueOf(word);
				else
					values[i] = word;
			}
			try
			{
				Object result = method.invoke(plugin, values);
				if (method.getReturnType() == void.class)
					System.out.println("ok");
				else if (result instanceof Collection)
				{
					for (Iterator it = ((Collection)result).iterator(); it.hasNext();)
						System.out.println(it.next());
				}
				else if (result instanceof IVcVersionInfo)
				{
					IVcVersionInfo info = (IVcVersionInfo)result;
					System.out.println(info.getDescription() + "\n" + info.getUser() + "\n" + info.getDate() + "\n" + info.getTime());
				}
				else
					System.out.println(result);
			}
			catch (InvocationTargetException ex)
			{
				System.out.println("error: " + ex.getCause().getMessage());
			}
		}
	}
}
