package com.fenvodex.communication.tools;

import java.util.ArrayList;
import java.util.List;

/**
 * Analyse d'une ligne de paramètres : chaque option est suivie de sa valeur,
 * sous sa forme courte (-h valeur) ou longue (--host valeur)
 */
public class CmdLineParser {

    /**
     * Option reconnue, à valeur entière ou chaîne
     */
    public static class Option {
        private final char shortForm;
        private final String longForm;
        private final boolean integer;
        private Object value;

        private Option(char shortForm, String longForm, boolean integer) {
            this.shortForm = shortForm;
            this.longForm = longForm;
            this.integer = integer;
        }

        private boolean isNamed(String arg) {
            return arg.equals("-" + shortForm) || arg.equals("--" + longForm);
        }

        private void setValue(String text) throws Exception {
            if (!integer) {
                value = text;
                return;
            }
            try {
                value = Integer.valueOf(text);
            } catch (NumberFormatException e) {
                throw new Exception("Valeur entière attendue pour l'option --" + longForm + " : \"" + text + "\"");
            }
        }
    }

    private final List<Option> options = new ArrayList<>();

    public Option addIntegerOption(char shortForm, String longForm) {
        return addOption(new Option(shortForm, longForm, true));
    }

    public Option addStringOption(char shortForm, String longForm) {
        return addOption(new Option(shortForm, longForm, false));
    }

    /**
     * Lit les options et leurs valeurs
     *
     * @param args mots de la ligne de paramètres
     * @throws Exception option inconnue, valeur absente ou non entière
     */
    public void parse(String[] args) throws Exception {
        for (int i = 0; i < args.length; i++) {
            if (args[i].isEmpty()) {
                continue;
            }
            Option option = findOption(args[i]);
            if (option == null) {
                throw new Exception("Option inconnue : " + args[i]);
            }
            if (i + 1 >= args.length) {
                throw new Exception("Valeur manquante pour l'option " + args[i]);
            }
            option.setValue(args[++i]);
        }
    }

    /**
     * @return la valeur lue pour l'option, ou la valeur par défaut si elle est absente
     */
    public Object getOptionValue(Option option, Object defaultValue) {
        return option.value != null ? option.value : defaultValue;
    }

    private Option addOption(Option option) {
        options.add(option);
        return option;
    }

    private Option findOption(String arg) {
        for (Option option : options) {
            if (option.isNamed(arg)) {
                return option;
            }
        }
        return null;
    }
}
