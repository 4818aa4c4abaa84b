package net.minecraft;

/** Stand-in for the game's title screen (not the game's code): its widgets and nothing else. */
public class class_442 extends class_437 {

    public class_442() {
        super(class_2561.method_43470("Title Screen"));
    }
}
