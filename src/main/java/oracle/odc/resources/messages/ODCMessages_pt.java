/*
 * Maps Capture message identifiers to Portuguese message text, so that localized lookups by
 * identifier return Portuguese wording. The class holds one static two-column table.
 * ListResourceBundle calls getContents when the bundle's entries are first needed, turns the rows
 * into a key-to-value map, and answers each getString or getObject from that map. Nothing here
 * formats, logs or throws on its own, and any placeholder tokens in the text are left exactly as
 * written. A key missing from the table is looked up in the parent bundle; if no bundle in the
 * chain has it, the lookup ends in MissingResourceException.
 */
package oracle.odc.resources.messages;

import java.util.ListResourceBundle;

import oracle.core.ojdl.logging.MessageIdKeyResourceBundle;

/**
 * ResourceBundle.getBundle finds this class by its base name plus the "_pt" suffix, so renaming
 * the class or moving it out of this package stops it from being chosen for Portuguese locales.
 * The two implemented interfaces add no code in this file, and the only behaviour supplied here is
 * getContents. The superclass builds its lookup map from the rows, so the order of the table has
 * no effect on lookups. If a key were listed twice, only the later row's text would be reachable.
 */
public class ODCMessages_pt extends ListResourceBundle implements ODCMessageKeys, MessageIdKeyResourceBundle
{

    /**
     * getBundle creates the bundle by reflection through a public no-argument constructor, so this
     * constructor must stay public and parameterless. It does no work: every entry comes from the
     * static table, which is initialized when the class is loaded, before any instance can exist.
     * Adding state here would not change lookups, because the superclass reads entries only
     * through getContents.
     */
    public ODCMessages_pt()
    {
    }

    /**
     * The superclass calls this at most once per bundle instance, on the first key lookup or key
     * enumeration, under its own lock, and then caches the resulting map. Edits made to the table
     * after that first call are not seen by that instance. Every row must hold a String key in
     * position 0 and a non-null value in position 1. The superclass casts each key to String and
     * throws NullPointerException on a null key or value, so one bad row makes the whole bundle
     * fail to load, not just that entry.
     */
    protected Object[][] getContents()
    {
        // Returns the shared static array itself, not a copy, so every instance of this class
        // reads the same rows. The final modifier on the field only fixes which array it refers
        // to. The rows and their elements can still be replaced by code in this package, or by a
        // caller holding the returned reference. Such a change would reach every bundle instance
        // whose map has not yet been built.
        return contents;
    }

    /**
     * Each row pairs a "CAPTURE-" key with its Portuguese text. Keys ascend from CAPTURE-10000 to
     * CAPTURE-10165, and CAPTURE-10125 has no row, so looking it up falls through to the parent
     * bundle. Accented characters are written as octal escapes such as \347, each of which Java
     * turns at compile time into one char between 0 and 255, so the source stays ASCII. Markers
     * appear in two forms, ?1 and ?2 in CAPTURE-10028 and {0} to {2} in entries such as
     * CAPTURE-10131, and every marker should be kept unchanged when editing text. Shared wording,
     * as in CAPTURE-10037 and CAPTURE-10039, is harmless because lookups go by key.
     */
    static final Object contents[][] = {
        {
            "CAPTURE-10000", "A inicializar o Capture"
        }, {
            "CAPTURE-10001", "Erro na cria\347\343o do Item do Batch"
        }, {
            "CAPTURE-10002", "Erro na confirma\347\343o dos documentos"
        }, {
            "CAPTURE-10003", "Erro na cria\347\343o do espa\347o de trabalho"
        }, {
            "CAPTURE-10004", "Erro na atualiza\347\343o do espa\347o de trabalho"
        }, {
            "CAPTURE-10005", "Erro no apagamento do espa\347o de trabalho"
        }, {
            "CAPTURE-10006", "Erro no carregamento dos espa\347os de trabalho"
        }, {
            "CAPTURE-10007", "Erro na cria\347\343o da defini\347\343o do \355ndice"
        }, {
            "CAPTURE-10008", "Erro no carregamento das defini\347\365es de \355ndices"
        }, {
            "CAPTURE-10009", "Erro na atualiza\347\343o da defini\347\343o do \355ndice"
        }, {
            "CAPTURE-10010", "Erro no apagamento da defini\347\343o do \355ndice"
        }, {
            "CAPTURE-10011", "Erro na localiza\347\343o do objeto do Capture"
        }, {
            "CAPTURE-10012", "Erro na localiza\347\343o dos filhos do objeto do Capture"
        }, {
            "CAPTURE-10013", "Erro no carregamento dos objetos do Capture"
        }, {
            "CAPTURE-10014", "Erro na cria\347\343o do batch"
        }, {
            "CAPTURE-10015", "Erro na atualiza\347\343o do batch"
        }, {
            "CAPTURE-10016", "O bloqueio do batch j\341 n\343o \351 v\341lido"
        }, {
            "CAPTURE-10017", "Erro no apagamento do batch"
        }, {
            "CAPTURE-10018", "Erro na localiza\347\343o do batch por ID"
        }, {
            "CAPTURE-10019", "Erro na localiza\347\343o do item do batch por ID"
        }, {
            "CAPTURE-10020", "Erro no carregamento dos batches"
        }, {
            "CAPTURE-10021", "Erro no carregamento dos batches por utilizador e esta\347\343o de trabalho"
        }, {
            "CAPTURE-10022", "Erro no carregamento dos batches por utilizador"
        }, {
            "CAPTURE-10023", "Erro no carregamento dos batches bloqueados por utilizador"
        }, {
            "CAPTURE-10024", "Erro no carregamento dos batches bloqueados por esta\347\343o de trabalho"
        }, {
            "CAPTURE-10025", "Erro no carregamento dos batches bloqueados por utilizador e esta\347\343o de trabalho"
        }, {
            "CAPTURE-10026", "Erro no carregamento dos itens do batch"
        }, {
            "CAPTURE-10027", "Erro no apagamento do item do batch"
        }, {
            "CAPTURE-10028", "O batch j\341 est\341 bloqueado por ?1 na esta\347\343o de trabalho ?2"
        }, {
            "CAPTURE-10029", "Erro no bloqueio do batch"
        }, {
            "CAPTURE-10030", "O batch especificado n\343o foi tornado persistente ou foi apagado por outro utilizador."
        }, {
            "CAPTURE-10031", "Erro no desbloqueio do batch"
        }, {
            "CAPTURE-10032", "Erro na cria\347\343o do nome do batch"
        }, {
            "CAPTURE-10033", "Erro na cria\347\343o do documento"
        }, {
            "CAPTURE-10034", "Erro na cria\347\343o do campo de retorno da BD"
        }, {
            "CAPTURE-10035", "Erro na cria\347\343o do campo de pesquisa da BD"
        }, {
            "CAPTURE-10036", "Erro na cria\347\343o do perfil de pesquisa da BD"
        }, {
            "CAPTURE-10037", "Erro no carregamento dos documentos"
        }, {
            "CAPTURE-10038", "Erro no apagamento do documento"
        }, {
            "CAPTURE-10039", "Erro no carregamento dos documentos"
        }, {
            "CAPTURE-10040", "Erro na liga\347\343o do item no documento"
        }, {
            "CAPTURE-10041", "Erro na anula\347\343o da liga\347\343o do item do documento"
        }, {
            "CAPTURE-10042", "Erro na localiza\347\343o da origem de dados"
        }, {
            "CAPTURE-10043", "Erro na gera\347\343o da ID do batch"
        }, {
            "CAPTURE-10044", "Erro na cria\347\343o do registo no di\341rio"
        }, {
            "CAPTURE-10045", "Erro na atualiza\347\343o do objeto do Capture"
        }, {
            "CAPTURE-10046", "Erro na grava\347\343o do perfil de pesquisa da base de dados"
        }, {
            "CAPTURE-10047", "Erro no apagamento das entidades filho do objeto"
        }, {
            "CAPTURE-10048", "Erro no apagamento da entidade do objeto do Capture"
        }, {
            "CAPTURE-10049", "Erro no carregamento do perfil de pesquisa"
        }, {
            "CAPTURE-10050", "Erro no carregamento dos perfis de pesquisa"
        }, {
            "CAPTURE-10051", "Erro no apagamento do perfil de pesquisa"
        }, {
            "CAPTURE-10052", "Erro no carregamento dos campos de pesquisa"
        }, {
            "CAPTURE-10053", "Erro no carregamento dos campos de retorno"
        }, {
            "CAPTURE-10054", "Erro no apagamento do campo de retorno"
        }, {
            "CAPTURE-10055", "Erro no apagamento do campo de pesquisa"
        }, {
            "CAPTURE-10056", "Erro na grava\347\343o do campo de pesquisa"
        }, {
            "CAPTURE-10057", "Erro na grava\347\343o do campo de retorno"
        }, {
            "CAPTURE-10058", "Erro no carregamento dos schemas da base de dados"
        }, {
            "CAPTURE-10059", "Erro no carregamento dos campos da tabela da base de dados"
        }, {
            "CAPTURE-10060", "Erro no carregamento das tabelas da base de dados"
        }, {
            "CAPTURE-10061", "Erro na execu\347\343o da procura na base de dados"
        }, {
            "CAPTURE-10062", "Erro na grava\347\343o do documento"
        }, {
            "CAPTURE-10063", "Erro no teste do bloqueio"
        }, {
            "CAPTURE-10064", "Erro na cria\347\343o do perfil da extens\343o"
        }, {
            "CAPTURE-10065", "Erro no carregamento dos perfis de extens\365es"
        }, {
            "CAPTURE-10066", "Erro na atualiza\347\343o do perfil da extens\343o"
        }, {
            "CAPTURE-10067", "Erro no apagamento do perfil da extens\343o"
        }, {
            "CAPTURE-10068", "Erro na pesquisa do perfil da extens\343o"
        }, {
            "CAPTURE-10069", "Erro na obten\347\343o do n\372mero do batch"
        }, {
            "CAPTURE-10070", "Erro no pedido de informa\347\365es da sess\343o"
        }, {
            "CAPTURE-10071", "Erro na desloca\347\343o das p\341ginas do documento"
        }, {
            "CAPTURE-10072", "Erro na divis\343o do documento"
        }, {
            "CAPTURE-10073", "Erro no apagamento das p\341ginas do documento"
        }, {
            "CAPTURE-10074", "Erro na cria\347\343o dos documentos"
        }, {
            "CAPTURE-10075", "Erro no apagamento dos documentos"
        }, {
            "CAPTURE-10076", "Erro na inser\347\343o nos documentos"
        }, {
            "CAPTURE-10077", "Erro na pesquisa da base de dados"
        }, {
            "CAPTURE-10078", "Erro na cria\347\343o da entidade da agrega\347\343o"
        }, {
            "CAPTURE-10079", "Erro no carregamento das agrega\347\365es instaladas"
        }, {
            "CAPTURE-10080", "Erro no carregamento das agrega\347\365es instaladas por nome e vers\343o"
        }, {
            "CAPTURE-10081", "Erro no apagamento da agrega\347\343o"
        }, {
            "CAPTURE-10082", "Erro na atualiza\347\343o da agrega\347\343o"
        }, {
            "CAPTURE-10083", "Erro durante a procura da agrega\347\343o"
        }, {
            "CAPTURE-10084", "Erro na localiza\347\343o da agrega\347\343o por nome da interface"
        }, {
            "CAPTURE-10085", "Erro na pesquisa das agrega\347\365es"
        }, {
            "CAPTURE-10086", "Erro na cria\347\343o do script"
        }, {
            "CAPTURE-10087", "Erro no carregamento dos scripts do produto"
        }, {
            "CAPTURE-10088", "Erro na atualiza\347\343o do script"
        }, {
            "CAPTURE-10089", "Erro no apagamento do script"
        }, {
            "CAPTURE-10090", "Erro no carregamento do script"
        }, {
            "CAPTURE-10091", "Erro no carregamento da origem da lista de escolhas"
        }, {
            "CAPTURE-10092", "Erro no carregamento dos perfis de liga\347\365es de listas de escolhas"
        }, {
            "CAPTURE-10093", "Erro na atualiza\347\343o da origem da lista de escolhas"
        }, {
            "CAPTURE-10094", "Erro na cria\347\343o da origem da lista de escolhas"
        }, {
            "CAPTURE-10095", "Erro no apagamento da origem da lista de escolhas"
        }, {
            "CAPTURE-10096", "Erro no carregamento dos drivers das listas de escolhas"
        }, {
            "CAPTURE-10097", "Erro na localiza\347\343o da origem da lista de escolhas"
        }, {
            "CAPTURE-10098", "Erro no carregamento das listas de escolhas"
        }, {
            "CAPTURE-10099", "Erro na cria\347\343o da lista de escolhas"
        }, {
            "CAPTURE-10100", "Erro na atualiza\347\343o da lista de escolhas"
        }, {
            "CAPTURE-10101", "Erro no apagamento da lista de escolhas"
        }, {
            "CAPTURE-10102", "Erro na cria\347\343o do item da lista de escolhas"
        }, {
            "CAPTURE-10103", "Erro no carregamento dos itens da lista de escolhas"
        }, {
            "CAPTURE-10104", "Erro na atualiza\347\343o dos itens da lista de escolhas"
        }, {
            "CAPTURE-10105", "Erro no apagamento do item da lista de escolhas"
        }, {
            "CAPTURE-10106", "Erro na cria\347\343o do perfil de liga\347\365es de listas de escolhas"
        }, {
            "CAPTURE-10107", "Erro no carregamento das liga\347\365es do perfil de listas de escolhas"
        }, {
            "CAPTURE-10108", "Erro na atualiza\347\343o do perfil de liga\347\365es de listas de escolhas"
        }, {
            "CAPTURE-10109", "Erro no apagamento do perfil de liga\347\365es de listas de escolhas"
        }, {
            "CAPTURE-10110", "Erro no apagamento das liga\347\365es do perfil"
        }, {
            "CAPTURE-10111", "Erro na liga\347\343o do item \340 lista"
        }, {
            "CAPTURE-10112", "Erro na anula\347\343o da liga\347\343o do item da lista"
        }, {
            "CAPTURE-10113", "Erro na localiza\347\343o da liga\347\343o do item"
        }, {
            "CAPTURE-10114", "Erro na cria\347\343o do Perfil de Confirma\347\343o"
        }, {
            "CAPTURE-10115", "Erro no carregamento dos Perfis de Confirma\347\343o"
        }, {
            "CAPTURE-10116", "Erro na atualiza\347\343o do Perfil de Confirma\347\343o"
        }, {
            "CAPTURE-10117", "Erro no apagamento do Perfil de Confirma\347\343o"
        }, {
            "CAPTURE-10118", "Erro no apagamento dos estados dos batches do espa\347o de trabalho"
        }, {
            "CAPTURE-10119", "Erro no apagamento das defini\347\365es de \355ndices do espa\347o de trabalho"
        }, {
            "CAPTURE-10120", "Erro no apagamento do estado do batch do espa\347o de trabalho"
        }, {
            "CAPTURE-10121", "Ocorr\352ncia de Erro de JMS"
        }, {
            "CAPTURE-10122", "Erro na cria\347\343o do perfil de confirma\347\343o"
        }, {
            "CAPTURE-10123", "Falha no carregamento dos tipos de documento"
        }, {
            "CAPTURE-10124", "A configura\347\343o do driver de confirma\347\343o \351 inv\341lida"
        }, {
            "CAPTURE-10126", "Erro de confirma\347\343o desconhecido"
        }, {
            "CAPTURE-10127", "\311 necess\341rio que o contexto do processador de importa\347\343o contenha uma refer\352ncia de DocumentEntity v\341lida"
        }, {
            "CAPTURE-10128", "O ficheiro de origem da importa\347\343o \351 nulo no Contexto de Importa\347\343o"
        }, {
            "CAPTURE-10129", "O s\355mbolo de HA n\343o foi encontrado no contexto do processador de importa\347\343o"
        }, {
            "CAPTURE-10130", "N\343o foi poss\355vel encontrar o espa\347o de trabalho especificado"
        }, {
            "CAPTURE-10131", "O batch [{0}] foi bloqueado com \352xito pelo utilizador [{1}]; a ID do batch \351 [{2}]"
        }, {
            "CAPTURE-10132", "Falha na entrega da mensagem de correio eletr\363nico"
        }, {
            "CAPTURE-10133", "Erro na c\363pia do espa\347o de trabalho"
        }, {
            "CAPTURE-10134", "O perfil de confirma\347\343o [{0}] n\343o especifica nenhum driver de confirma\347\343o."
        }, {
            "CAPTURE-10135", "O perfil de confirma\347\343o [{0}] n\343o especifica nenhum driver de exporta\347\343o."
        }, {
            "CAPTURE-10136", "O perfil de confirma\347\343o [{0}] especifica um driver de confirma\347\343o que n\343o foi poss\355vel encontrar no sistema."
        }, {
            "CAPTURE-10137", "O perfil de confirma\347\343o [{0}] especifica um driver de exporta\347\343o que n\343o foi poss\355vel encontrar no sistema"
        }, {
            "CAPTURE-10138", "Incapaz de criar o diret\363rio de exporta\347\343o."
        }, {
            "CAPTURE-10139", "Os seguintes campos obrigat\363rios n\343o t\352m valores: [{0}]"
        }, {
            "CAPTURE-10140", "O batch foi encaminhado para uma tarefa de processamento que n\343o foi poss\355vel encontrar"
        }, {
            "CAPTURE-10141", "O batch foi encaminhado para uma tarefa de processamento que, atualmente, est\341 offline"
        }, {
            "CAPTURE-10142", "J\341 existe um espa\347o de trabalho com o nome especificado."
        }, {
            "CAPTURE-10143", "Erro no carregamento dos batches bloqueados para a ID do espa\347o de trabalho especificada"
        }, {
            "CAPTURE-10144", "O utilizador atual n\343o est\341 autorizado a efetuar esta a\347\343o."
        }, {
            "CAPTURE-10145", "Incapaz de enviar a mensagem de correio eletr\363nico de difus\343o. As informa\347\365es de liga\347\343o ao Servidor de SMTP est\343o incompletas."
        }, {
            "CAPTURE-10146", "O documento n\343o cont\351m p\341ginas."
        }, {
            "CAPTURE-10147", "O driver de exporta\347\343o especificado no perfil de confirma\347\343o n\343o \351 suportado nesta plataforma."
        }, {
            "CAPTURE-10148", "Ocorreu um erro durante o processo de confirma\347\343o."
        }, {
            "CAPTURE-10149", "Erro na duplica\347\343o dos documentos."
        }, {
            "CAPTURE-10150", "A ID do Documento n\343o existe."
        }, {
            "CAPTURE-10151", "Ao Campo de \315ndice [{0}] do Documento [{1}] foi atribu\355do um valor inv\341lido [{2}]"
        }, {
            "CAPTURE-10152", "Erro no carregamento dos S\355mbolos de HA do Processador de Importa\347\343o."
        }, {
            "CAPTURE-10153", "Erro no carregamento dos tipos de anexo do tipo de documento"
        }, {
            "CAPTURE-10154", "Os seguintes tipos de anexos obrigat\363rios n\343o foram encontrados:[{0}]"
        }, {
            "CAPTURE-10155", "A ID do documento de origem n\343o foi encontrada."
        }, {
            "CAPTURE-10156", "Foi especificado um ponto de quebra de documento inv\341lido."
        }, {
            "CAPTURE-10157", "O documento pai n\343o foi encontrado."
        }, {
            "CAPTURE-10158", "O campo de pesquisa da base de dados especificado n\343o \351 v\341lido."
        }, {
            "CAPTURE-10159", "O perfil de pesquisa da base de dados especificado n\343o \351 v\341lido"
        }, {
            "CAPTURE-10160", "O espa\347o de trabalho especificado n\343o \351 v\341lido"
        }, {
            "CAPTURE-10161", "N\343o foi poss\355vel encontrar a origem especificada."
        }, {
            "CAPTURE-10162", "A origem n\343o especifica um driver de lista de escolhas v\341lido."
        }, {
            "CAPTURE-10163", "N\343o foi poss\355vel encontrar o driver especificado na origem."
        }, {
            "CAPTURE-10164", "Erro ao copiar as p\341ginas do documento"
        }, {
            "CAPTURE-10165", "Erro ao atualizar o item associado \340 p\341gina do documento"
        }
    };

}
