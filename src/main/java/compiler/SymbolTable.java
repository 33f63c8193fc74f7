/*
 * Allocates named storage slots in a growable array of doubles, two entries per slot (real, then
 * imaginary), and keeps the Storage records that point into that array. Names carry the current
 * workspace prefix and a scope string that pushScope and popScope build, which find searches from
 * the innermost block outward. Strings and objects are kept in side lists and referenced by an
 * index held in a constant slot. Nets group names joined by wires and can hold one shared Storage.
 * setWorkspace should run before a workspace's names are added, since it sets the prefix and
 * resets the scope.
 */
package compiler;

import java.util.ArrayList;

/**
 * Holds the compiler's storage locations, memory, strings, objects and nets.
 */
public class SymbolTable {
    /**
     * Chain of one-character block markers ending in ">", innermost first; for example "ba>" is
     * two blocks deep.
     */
    String activeScope;
    
    /**
     * Passed to every new Storage that add creates.
     */
    int workingDomainIndex=0;
    
    /**
     * Two doubles per slot: addr holds the real part and addr+1 holds the imaginary part.
     */
    double []memory;
    
    /**
     * Next unused index in memory; it only grows, so slots are never reused.
     */
    int freePoint;
    
    /**
     * Either empty or a name ending in ".", and it prefixes every identifier name built here.
     */
    String workspace="";

    /**
     * Each character marks one block; pushScope takes them in order until the string runs out.
     */
    String scopes="abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ01234567890~!#$%^&*()_+{}|[]?/";
    int scopeIndex;
    /**
     * Shared counter that makes internal and alias names distinct.
     */
    int uniqueNumber;
    public DomainArray domainArray=new DomainArray();


    public void addToNets(String to,String from) {
        // The pair joins the first net that holds either name; a second net holding the other
        // name is merged into it.
        Net joined=null;
        // Loops over a copy so that merged nets can be removed from nets during the loop; for
        // example, with {a,b} and {c,d}, addToNets("b","c") leaves one net {a,b,c,d}.
        for (Net net: new ArrayList<Net>(nets)) {
                if (net.isMember(from) || net.isMember(to)) {
                        if (joined!=null) {
                                for (String name:net.names) joined.addMember(name);
                                nets.remove(net);
                                continue;
                        }
                        net.addMember(from);
                        net.addMember(to);
                        joined=net;
                }
        }
        if (joined!=null) return;
        Net net=new Net();
        net.addMember(to);
        net.addMember(from);
        nets.add(net);
    }
    
    /**
     * Returns the first net in list order that holds the name, or null.
     */
    public Net findNetContaining(String name) {
            for (Net net:nets) {
                if (net.isMember(name)) return net;
            }
            return null;
    
    }
    
    /**
     * A set of connected names kept in insertion order; addMember ignores duplicates.
     */
    class Net {
            ArrayList<String> names=new ArrayList<String>();
            Storage storage=null;
            
            public boolean isMember(String member) {
                for (String name:names) {
                    if (name.equals(member)) return true;
                }
                return false;
            }
            
            public void addMember(String name) {
                if (isMember(name)) return;
                names.add(name);
            }
            
            public String toString()
            {    String rval=""+storage;
                    for (String name:names) {
                            rval+="   "+name;
                    }
                    return rval;
            }
    }
    
    ArrayList<Net> nets=new ArrayList<Net>();
    
    public ArrayList<Storage> storage;

    ArrayList<String> strings;
    /**
     * Starts at top-level scope ">" with ten doubles of memory, and increaseMemory grows it as
     * slots are added.
     */
    public SymbolTable()
    {    memory=new double[10];
            freePoint=0;
            storage=new ArrayList<Storage>();
            strings=new ArrayList<String>();
            nets=new ArrayList<Net>();
            scopeIndex=0;
            uniqueNumber=0;
            activeScope=">";
    }

    public double[] getMemory() {
            return memory;
    }

    public void setWorkingDomainIndex(int index) {
        this.workingDomainIndex=index;
    }
    /**
     * Resets scope to top level, so it should not be called while blocks are still open.
     */
    public void setWorkspace(String name) {
        activeScope=">";
        scopeIndex =0;
        this.workspace=name+".";
    }

    public void nullpushScope() {
    
    }
    public void pushScope() {
        // Prepends the next marker, so with ">" active the first push gives "a>" and the second
        // gives "ba>".
        activeScope=scopes.substring(scopeIndex,scopeIndex+1)+activeScope;
        scopeIndex+=1;
        if (scopeIndex>=scopes.length()) throw new InternalError("TOO Bany Blocks in workspace:"+workspace);
    }

    public void nullpopScope() {
    
    }
    public void popScope() {
        // Drops the innermost marker; scopeIndex is not decreased, so later blocks get new
        // markers.
        activeScope=activeScope.substring(1);
    }

    public void increaseMemory(int top) {
        // Grows once fewer than four doubles would remain; for example, with length 10 and top 8
        // it copies into 40 doubles.
        if (top>memory.length-4) {
            double []newmem=new double[top+32];
            for (int i=0;i<memory.length;i+=1) newmem[i]=memory[i];
            memory=newmem;
        }
    }

    ArrayList<Object> objects=new ArrayList<Object>();
    public Storage saveObject(Object obj) {        
        // The object's list index becomes the value of a new constant slot, which retrieveObject
        // reads back.
        int where=objects.size();
        objects.add(obj);
        return this.add(where);
    }

    public Object retrieveObject(double index) {
        // Casting drops the fraction, and an index outside the list gives null.
        int pos=(int)index;
        if (pos<0) return null;
        if (objects.size()<=pos) return null;
        return objects.get(pos);
    }

    /**
     * Same scheme as saveObject; retrieveString gives "" for an index out of range.
     */
    public Storage saveString(String s) {
        int where=strings.size();
        strings.add(s);
        return this.add(where);
    }
    public String retrieveString(double index) {
        int pos=(int) index;
        if (0<=index && index<strings.size()) {
            return strings.get(pos);
        }
        return "";
    }

    /**
            Add a constant to the important storage
    **/
    public Storage add(double val) {
            // add(false,null) marks the slot non-constant, so the flag is set here before the
            // value is written.
            Storage s=add(false,null);
            s.isConstant=true;
            memory[s.addr]=val;            
            return s;
    }

    /**
            Add a storage location and return that location
    **/
    public Storage add(boolean complex,Object token) {
        // Constant tokens and null get a numbered internal name, identifiers get workspace plus
        // text, and strings get an internal name with no numbering.
        Storage s=new Storage(this.workingDomainIndex);
            s.isConstant=token instanceof TokenConstant;
            String nm;
            if (token==null || s.isConstant)  {
                nm="@INTERNAL:"+workspace+(++uniqueNumber);
            } else if (token instanceof TokenIdent) {
                nm=workspace+((TokenIdent)token).str;
            } else if (token instanceof String) {
                //save an object in memory...
                nm="@INTERNAL:"+((String)token);
            } else {
                nm="garbage name shouldn't happen";
                throw new InternalError("expected ident:"+token);
            }
            // Each new slot takes two doubles: the first gets addr 0, the next addr 2, and so on.
            s.addr=freePoint;
            s.size=2;
            s.isComplex=complex;
            freePoint+=s.size;
            increaseMemory(freePoint);

            s.spaceAndName=nm;
            s.scope=activeScope;
            storage.add(s);
            // Both parts are cleared here, so a slot never shows values left in memory from
            // before.
            memory[s.addr]=0;
            memory[s.addr+1]=0;
            // Only TokenConstant reaches here with isConstant true, so the cast holds.
            if (s.isConstant) memory[s.addr]=((TokenConstant)token).value;
            return s;
    }

    /**
            Move a Storage location to fresh memory large enough for count complex values.
            Returns null if another storage location lies in the old address range.
    **/
    public Storage expand(Storage s,int count) {
        // The new block starts at freePoint and the old two doubles are left in place, so count 3
        // moves s to six new doubles.
        int oldAddr=s.addr, oldSize=s.size;
        s.addr=freePoint;
        freePoint+=(count*2);
        s.size=count*2;
        increaseMemory(freePoint);

        //check that no storage location overlaps the old address range
        for (Storage s1:storage) {
            // s itself has already moved, so only another location can match.
            if (oldAddr<=s1.addr && s1.addr<oldAddr+oldSize) return null;
        }
        return s;
    }

    /**
            Make an alias (a copy registered as a part of the Storage location)
    **/
    public Storage makeAlias(Storage s) {
            // The clone keeps the same addr, so the alias reads and writes the same memory as s.
            Storage rval=s.clone();
            rval.spaceAndName="@partOf:"+rval.spaceAndName+":"+(++uniqueNumber);
            storage.add(rval);
            return rval;
    }
    public Storage setValue(Storage s,double v) {
            memory[s.addr]=v;
            return s;

    }
    public Storage setImaginary(Storage s,double v) {
            memory[s.addr+1]=v;
            return s;
    }

    public void addWire(String from,String to) {
            addToNets(from,to);
    }
        public Storage findStorageByName(String name) {
        // Text from the first bracket on is dropped, so "x[3]" is looked up as "x"; the first
        // match in insertion order wins.
        String []parts=name.split("[\\[\\]]");

        for (Storage scan:storage) {
                if (scan.spaceAndName.equals(parts[0])) return scan;
        }
        return null;
    }

    /**
     * Unknown names are ignored; only the real part is written.
     */
    public void updateValue(String name,double v) {
            Storage s=findStorageByName(name);
            if (s==null) return;
            memory[s.addr]=v;
    }

    /**
        Lookup parameter value by widget name
    **/
    public Storage findParameterValue(Storage s) {
        // Parameters are stored under "@Schematic." plus the name, as setParameterValue registers
        // them.
        Storage rval=null;
        String n="@Schematic."+s.spaceAndName;
        rval=findStorageByName(n);
        return rval;
    }

    /**
        Add an item of interest, a parameter from the UI
     */
    public Storage setParameterValue(String name, String value) {
        // A new entry is made at the current scope under an internal name, which is then replaced
        // by the prefixed name.
        name="@Schematic."+name;
        Storage rval=findStorageByName(name);
        if (rval==null) rval=add(false,null);
        else System.out.println("update Parameter Value:"+name);
        rval.spaceAndName=name;
        double val=0;
        try {
            // Text that does not parse leaves val at 0, so "abc" stores 0.
            val=Double.valueOf(value);
        } catch (NumberFormatException ohwell) {
            //if they weren't a nice number, they'll just be 0 here
        }
        memory[rval.addr]=val;
        return rval;
    }

    /**
        Add an item of interest, a slider from the UI
        Here we don't lookup names or add new entries...
        There is supposed to be an existing entry
     */
    public Storage setSliderValue(String name,String value) {
        // Returns null and changes nothing when the name is not found.
        Storage s=findStorageByName(name);
        double val=0;
        if (s!=null) {
            try {
                val=Double.valueOf(value);
            } catch (NumberFormatException ohwell) {
                //understand that if they weren't a nice number, they'll just be 0 here
            }
                memory[s.addr]=val;
        }
        return s;
    }

    public Storage getNetStorage(TokenIdent token) {
        // Gives the Storage that addNetStorage attached to the identifier's net, or null when the
        // name has no net or the net has none.
        String nm=workspace+token.str;
        Net net=findNetContaining(nm);
        if (net!=null) return net.storage;
        return null;
    }

    /**
     * Has no effect when the name is in no net yet, so nets should be built before storage is
     * attached.
     */
    public void addNetStorage(Storage s) {
        String nm=s.spaceAndName;
        Net net=findNetContaining(nm);
        if (net!=null) net.storage=s;
    }

    public Storage find(Token ident) {
        if (!(ident instanceof TokenIdent)) throw new InternalError("expected ident:"+ident);

        // Tries the active scope first and then each enclosing one, so with "ba>" it checks "ba>",
        // then "a>", then ">".
        String seek=activeScope;
        while (seek.length()>0) {
            for (Storage s:storage) {
                String sought=workspace+((TokenIdent)ident).str;
                if (sought.equals(s.spaceAndName) && seek.equals(s.scope)) return s;
            }
            seek=seek.substring(1);
        }
        return null;
    }
    
    /**
     * Lists only top-level names that do not start with "@", and array names get "[]" added.
     */
    public ArrayList<String> getIdentifierNames() {
            ArrayList<String> rval=new ArrayList<String>();
            for (Storage s:storage) {
                    //visibility rules kind of here
                    if (s.spaceAndName.startsWith("@")) continue;
                    if (!s.scope.equals(">")) continue;
                    
                    String nm=s.spaceAndName;
                    if (s.isArray) nm+="[]";
                    rval.add(nm);
            }
            return rval;
    }

        //if it is named like an internal it is an internal.
        public boolean isInternal(Storage s) {
            // Only the prefixes matter; "@Schematic." entries do not count as internal.
            if (s.spaceAndName.startsWith("@INTERNAL") || s.spaceAndName.startsWith("@part")) return true;
            return false;        
        }
        /**
         * Complex slots print real and imaginary pairs; other slots print every second double,
         * which is the real part.
         */
        public void dump() {
            System.out.println("-----------------SymbolTable dump -------------------");
            for (Storage s:storage) {
                    String rval=s.toString();
                    rval+="= ";
                    for (int x=0;x<s.size;x+=2) {
                        if (s.isComplex) {
                             rval+=Utilities.fmtNum(memory[s.addr+x],memory[s.addr+x+1]);        
                        } else {
                             rval+=" "+Utilities.fmtNum(memory[s.addr+x]);
                        }
                    }
                    System.out.println(rval);
            }
        }
        public double realValueOf(Storage s) {
            return this.memory[s.addr];
        }

        public void dumpStringList(String heading, ArrayList<String> items) {
                System.out.println("Dump of " +heading+":");
                for (String item:items) {
                    System.out.println("\t"+ item);
                }
        }
        
        /**
         * Returns names with the current workspace prefix removed, in storage order.
         */
        public ArrayList<String> getInputs() {
                ArrayList<String> rval=new ArrayList<String>();
                for (Storage s:storage) {
                        if (s.isInput && s.spaceAndName.startsWith(workspace)) {
                                rval.add(s.spaceAndName.substring(workspace.length()));
                        }
                }
                return rval;
        }
        public ArrayList<String> getOutputs() {
                ArrayList<String> rval=new ArrayList<String>();
                for (Storage s:storage) { 
                        if (s.isOutput && s.spaceAndName.startsWith(workspace)) {
                                rval.add(s.spaceAndName.substring(workspace.length()));
                        }
                }
                return rval;
        }

        //return Parm-Field-Input-Output-Slider Storages
        //they should be sorted as put into storage, which is declaration order.
        public ArrayList<ArrayList<String>> getBodyPFIOS(String nameSpace)
        {    nameSpace=nameSpace+".";
                // Gives five lists in order: params, fields, inputs, outputs, sliders; fields has
                // one value per params entry, in the same order.
                ArrayList<ArrayList<String>> rval=new ArrayList<ArrayList<String>>();
                ArrayList<String> params=new ArrayList<String>();
        ArrayList<String> fields=new ArrayList<String>();
                ArrayList<String> inputs=new ArrayList<String>();
                ArrayList<String> outputs=new ArrayList<String>();
                ArrayList<String> sliders=new ArrayList<String>();
                for (Storage s:storage) {
                        if (s.spaceAndName.startsWith(nameSpace)) {
                                String name=s.spaceAndName.substring(nameSpace.length());
                                double value=memory[s.addr];
                                if (s.isParameter || s.isSlider) {
                                    params.add(name);
                                }
                                if (s.isParameter || s.isSlider) {
                                    // Whole values print without a fraction, so 3.0 gives "3" and
                                    // 2.5 gives "2.5".
                                    long lval=(long)value;
                                    if (lval==value) {
                                        fields.add(""+lval);
                                    } else {
                                        fields.add(""+value);
                                    }
                                }
                                 if (s.isInput) {
                                    inputs.add(name);
                                }
                                if (s.isOutput) {
                                    outputs.add(name);
                                }
                if (s.isSlider) {
                    sliders.add(name);
                }
                        }
                }
            rval.add(params);    
            rval.add(fields);
                rval.add(inputs);
                rval.add(outputs);
                rval.add(sliders);
                return rval;
        }
    

    /**
     * @return true if we are running on a nested scope level
     */
    public boolean inNestedBlock() {
        // True whenever at least one pushed block is still open.
        return !">".equals(activeScope);
    }
}
