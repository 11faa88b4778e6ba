/*
 * Bundles a menu entry's strings with an ITEM command of priority 5, labelled by label and added
 * to the given form on construction.
 */
import javax.microedition.lcdui.Command;

public class MenuItem {
   public String name;
   public String key;
   public String target;
   public String label;
   public Command command;
   public String value;

   public MenuItem(AdForm form, String name, String key, String label, String target, String value) {
      this.name = name;
      this.key = key;
      this.label = label;
      this.target = target;
      this.value = value;
      this.command = new Command(label, Command.ITEM, 5);
      form.addCommand(this.command);
   }
}
